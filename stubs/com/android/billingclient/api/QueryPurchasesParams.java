// Stand-in for the store's purchases query params.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        // the stand-in sells only "inapp"
        public Builder setProductType(String type) {
            // The type is ignored; the real builder keeps it.
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}

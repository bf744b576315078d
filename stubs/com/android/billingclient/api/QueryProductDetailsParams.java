// Stand-in for the store's product query params.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> products) {
            this.products = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String id;

        private Product(String id) {
            this.id = id;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;

            public Builder setProductId(String id) {
                this.id = id;
                return this;
            }

            // the stand-in sells only "inapp"
            public Builder setProductType(String type) {
                return this;
            }

            /**
             * Builds with no id or product type, where the library's build throws.
             */
            public Product build() {
                return new Product(id);
            }
        }
    }
}

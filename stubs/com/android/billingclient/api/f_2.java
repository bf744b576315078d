// Stand-in for the store's product query params: f_2.a().b(List).a(), f_2.b_2.a().b(id).c(type).a().
package com.android.billingclient.api;

import java.util.List;

public class f_2 {
    final List<b_2> products;

    private f_2(List<b_2> products) {
        this.products = products;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<b_2> products;

        public Builder b(List<b_2> products) {
            this.products = products;
            return this;
        }

        public f_2 a() {
            return new f_2(products);
        }
    }

    public static class b_2 {
        final String id;

        private b_2(String id) {
            this.id = id;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String id;

            public Builder b(String id) {
                this.id = id;
                return this;
            }

            // the product type; the stand-in sells only "inapp"
            public Builder c(String type) {
                return this;
            }

            public b_2 a() {
                return new b_2(id);
            }
        }
    }
}

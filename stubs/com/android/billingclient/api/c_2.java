// Stand-in for the store's purchase flow params: c_2.a().b(List).a(), c_2.b_2.a().b(e_2).a().
package com.android.billingclient.api;

import java.util.List;

public class c_2 {
    final List<b_2> products;

    private c_2(List<b_2> products) {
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

        public c_2 a() {
            return new c_2(products);
        }
    }

    public static class b_2 {
        final e_2 product;

        private b_2(e_2 product) {
            this.product = product;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private e_2 product;

            public Builder b(e_2 product) {
                this.product = product;
                return this;
            }

            public b_2 a() {
                return new b_2(product);
            }
        }
    }
}

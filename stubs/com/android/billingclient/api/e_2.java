// Stand-in for the store's product details: b() its id, a().a() its formatted price.
package com.android.billingclient.api;

public class e_2 {
    private final String id;
    private final Offer offer;

    e_2(String id, String price) {
        this.id = id;
        this.offer = new Offer(price);
    }

    public static class Offer {
        private final String price;

        Offer(String price) {
            this.price = price;
        }

        public String a() {
            return price;
        }
    }

    public Offer a() {
        return offer;
    }

    public String b() {
        return id;
    }
}

// Stand-in for the store's purchases query params: j_2.a().b("inapp").a().
package j;

public class j_2 {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        // the product type; the stand-in sells only "inapp"
        public Builder b(String type) {
            return this;
        }

        public j_2 a() {
            return new j_2();
        }
    }
}

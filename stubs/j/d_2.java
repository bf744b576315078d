// Stand-in for the store's consume listener: a(result, token).
package j;

public interface d_2 {
    void a(com.android.billingclient.api.d_2 result, String token);
}

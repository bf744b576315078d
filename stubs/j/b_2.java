// Stand-in for the store's connection listener.
package j;

import com.android.billingclient.api.d_2;

public interface b_2 {
    void a(d_2 result);

    void onBillingServiceDisconnected();
}

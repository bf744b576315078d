// Stand-in for a listener of the store's billing client: a(result, list).
package j;

import com.android.billingclient.api.d_2;

import java.util.List;

public interface i_2 {
    void a(d_2 result, List list);
}

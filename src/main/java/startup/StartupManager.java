/*
 * Finishes SDK startup. releaseLock first fetches the install referrer if none is stored, then
 * builds the app's install times and the startup duration and passes both to the listener.
 * completed is set before the listener is called, so the listener already sees startup as done.
 * The referrer fetch blocks the calling thread until the referrer service answers or five seconds
 * pass.
 */
package startup;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import payload.StartupInfo;
import payload.StartupResult;
import storage.PreferenceStore;

public class StartupManager {

    public interface StartupListener {
        void onStartupComplete(StartupResult result, StartupInfo info);
    }

    /**
     * May stay null; releaseLock then only marks startup as complete.
     */
    public StartupListener listener;
    private final Context context;
    private final PreferenceStore store;
    private final AtomicBoolean completed = new AtomicBoolean(false);

    public StartupManager(Context context, PreferenceStore store) {
        this.context = context;
        this.store = store;
    }

    /**
     * Returns the live flag, not a copy, so a caller that sets it changes it for everyone.
     */
    public AtomicBoolean getCompleted() {
        return completed;
    }

    public void releaseLock() {
        // Once a referrer is stored this is skipped, so the service is asked on each call only
        // until an OK answer stores one.
        if (store.getString(PreferenceStore.INSTALL_REFERRER, null) == null) {
            fetchInstallReferrer();
        }
        StartupInfo info = null;
        try {
            info = new StartupInfo(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // the listener takes a null info
        }
        StartupResult result = new StartupResult(System.currentTimeMillis() - SdkUtils.startTime);
        completed.set(true);
        if (listener != null) {
            listener.onStartupComplete(result, info);
        }
    }

    // asks the store's Install Referrer service for this install's referrer and keeps it for the connect
    private void fetchInstallReferrer() {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        final CountDownLatch answered = new CountDownLatch(1);
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Other response codes store nothing, so the next releaseLock asks again.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    store.putString(PreferenceStore.INSTALL_REFERRER, client.getInstallReferrer().getInstallReferrer());
                }
                client.endConnection();
                answered.countDown();
            }
        });
        try {
            // The result of the wait is ignored; after five seconds startup goes on without a
            // referrer.
            answered.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // startup completes without a referrer
        }
    }
}

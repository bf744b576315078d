package startup;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.atomic.AtomicBoolean;

import payload.StartupInfo;
import payload.StartupResult;
import storage.PreferenceStore;

public class StartupManager {

    public interface StartupListener {
        void onStartupComplete(StartupResult result, StartupInfo info);
    }

    public StartupListener listener;
    private final Context context;
    private final AtomicBoolean completed = new AtomicBoolean(false);

    // the store is not needed by the startup facts yet
    public StartupManager(Context context, PreferenceStore store) {
        this.context = context;
    }

    public AtomicBoolean getCompleted() {
        return completed;
    }

    public void releaseLock() {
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
}

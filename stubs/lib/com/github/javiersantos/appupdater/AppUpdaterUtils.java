// Stands in for the AppUpdater library (com.github.javiersantos:AppUpdater): the store's update check. The store's
// latest version is the system property "dpsorder.store.version"; with none set the store counts as unreachable.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;

public class AppUpdaterUtils {

    private static final String STORE_VERSION_PROPERTY = "dpsorder.store.version";

    public interface UpdateListener {
        /** isUpdateAvailable: the store's version is newer than the installed one. */
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private final Context context;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /** Checks the store and answers the listener on the main thread. */
    public void start() {
        final String latestVersion = System.getProperty(STORE_VERSION_PROPERTY);
        final String installedVersion = installedVersion();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(latestVersion)) {
                    listener.onFailed(AppUpdaterError.NETWORK_NOT_AVAILABLE);
                } else {
                    listener.onSuccess(new Update(latestVersion), compareVersions(latestVersion, installedVersion) > 0);
                }
            }
        });
    }

    /** The installed versionName; "0" when the package has none. */
    private String installedVersion() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "0";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /** Compares dotted versions part by part as numbers (digits only): "1.10" > "1.9", "1.2" == "1.2.0". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(part(x, i), part(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}

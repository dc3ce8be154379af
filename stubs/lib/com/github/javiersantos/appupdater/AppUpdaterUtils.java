// Stands in for the AppUpdater library (com.github.javiersantos:AppUpdater): the store's update check. The store's
// latest version is the system property "dpsorder.store.version"; with none set the store counts as unreachable.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;

public class AppUpdaterUtils {

    public interface UpdateListener {
        /** The stand-in does not compare versions: isUpdateAvailable is always true. */
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /** Checks the store and answers the listener on the main thread. */
    public void start() {
        final String latestVersion = System.getProperty("dpsorder.store.version");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(latestVersion)) {
                    listener.onFailed(AppUpdaterError.NETWORK_NOT_AVAILABLE);
                } else {
                    listener.onSuccess(new Update(latestVersion), true);
                }
            }
        });
    }
}

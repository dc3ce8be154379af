package ru.quarorel.dpsorder;

import android.app.Application;

import org.androidannotations.annotations.EApplication;

import io.realm.Realm;

/**
 * Starts the local store and ties the broadcast receivers to every activity's lifecycle.
 * The generated MainApplication_ gives the app-wide context through getInstance().
 */
@EApplication
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        registerActivityLifecycleCallbacks(new LifecycleHandler());
    }
}

/*
 * Runs once per process start: logs its creation and sets MainActivity's first-launch flag to
 * true.
 */
package com.renrinix.minikitneo2.android;

import android.app.Application;
import android.util.Log;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("MainApplication", "onCreate");
        MainActivity.setFirstLaunch(true);
    }
}

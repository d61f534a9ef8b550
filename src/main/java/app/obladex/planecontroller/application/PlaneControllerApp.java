/*
 * Loads the saved settings once at process start, before any activity reads GlobalSettings.
 */
package app.obladex.planecontroller.application;

import android.app.Application;
import android.util.Log;

import app.obladex.planecontroller.common.GlobalSettings;

public class PlaneControllerApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("app", "init");
        GlobalSettings.init(this);
    }
}

/*
 * Serves MainActivity as both a splash keep-on-screen condition and an activity-result callback.
 * The splash check ignores kind. Results are routed by kind: 0 and 1 expect a Boolean from a
 * single-permission request for location or storage, and any other kind expects a Map from a
 * multiple-permissions request.
 */
package com.braratra.app;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.splashscreen.SplashScreen;

import java.util.Map;

public final class MainActivityCallback implements ActivityResultCallback, SplashScreen.KeepOnScreenCondition {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // The splash screen stays up while this returns true and keeps asking until it returns
        // false.
        return MainActivity.isSplashPending(activity);
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                // The raw callback receives Object, so this cast holds only if the instance was
                // registered with a single-permission contract; otherwise it throws
                // ClassCastException.
                Boolean granted = (Boolean) result;
                MainActivity.onLocationPermissionResult(activity, granted);
                return;
            }
            case 1: {
                Boolean granted = (Boolean) result;
                MainActivity.onStoragePermissionResult(activity, granted);
                return;
            }
            default: {
                // Unchecked cast: the map goes from permission name to granted flag.
                Map<String, Boolean> results = (Map<String, Boolean>) result;
                MainActivity.handleMultiplePermissionResultFor(activity, results);
                return;
            }
        }
    }
}

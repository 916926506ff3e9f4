package com.braratra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The system's part in tests: answers the activity's last permission request. */
final class Hosts {
    private Hosts() {}

    static void answerPermissions(MainActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(activity).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}

/*
 * Stands in for the system's permission dialog by answering the activity's last request. A
 * requested permission is marked granted only if it is named. The grants are recorded in the
 * shadow so that later permission checks see them. The result is delivered through Activity's
 * dispatchRequestPermissionsResult with the request's code, the path a real answer takes to the
 * registered launchers.
 */
package com.braratra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

/** The system's part in tests: answers the activity's last permission request. */
final class Hosts {
    private Hosts() {}

    /** Grants the permissions named, denies the rest of the request, as the system's dialog does. */
    static void answerPermissions(Activity activity, String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> allowed = Arrays.asList(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // For a request of CAMERA and RECORD_AUDIO with only CAMERA named, the results are
            // GRANTED then DENIED; naming nothing denies everything.
            results[i] = allowed.contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).grantPermissions(granted);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }
}

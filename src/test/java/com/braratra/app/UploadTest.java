/*
 * Robolectric tests for the page's file input. The activity's WebChromeClient receives the chooser
 * callback, asks for permissions when needed, starts a chooser intent for result, and later hands
 * picked URIs, a camera output URI or null back to that callback. Results are fed in through the
 * activity result registry with the chooser's request code, as the system would deliver them. Each
 * test builds its own activity, and delivered records every array passed to a callback, null
 * included, in order.
 */
package com.braratra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(AppResources.id.webView);
    private final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    /**
     * One entry per callback invocation; null marks a cancel, a denial, a timeout or a request
     * that was replaced.
     */
    private final List<Uri[]> delivered = new ArrayList<>();

    /** The page's input as the WebView describes it. */
    private static final class Params extends WebChromeClient.FileChooserParams {
        private final String[] acceptTypes;

        Params(String... acceptTypes) {
            this.acceptTypes = acceptTypes;
        }

        /**
         * Fixed to multiple mode; only the accept types vary between tests.
         */
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return acceptTypes; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @Before
    public void forgetEarlierTestFolders() {
        // FileProvider caches each authority's folders in a static map, which outlives one test's sandbox
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Registers a fake app for the capture action so that the activity finds a camera to offer.
     */
    private void addCameraApp(String action) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
    }

    private void choose(String... acceptTypes) {
        // A true return means the activity keeps the callback and will answer it later.
        assertTrue(chrome.onShowFileChooser(webView, delivered::add, new Params(acceptTypes)));
    }

    private ShadowActivity.IntentForResult chooser() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Sends the result to whichever launcher registered the chooser's request code, as returning
     * from the chooser would.
     */
    private void answer(ShadowActivity.IntentForResult chooser, int resultCode, Intent data) {
        activity.getActivityResultRegistry().dispatchResult(chooser.requestCode, resultCode, data);
    }

    @Test
    public void chooserOffersFilesAndCameraAndHandsBackThePick() {
        // With CAMERA granted beforehand, the chooser starts at once without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        choose("image/*");
        ShadowActivity.IntentForResult chooser = chooser();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertArrayEquals(new String[] {"image/*", "video/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Parcelable[] initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The camera app is the first initial intent, and it writes to a URI under the app's
        // FileProvider authority.
        Intent camera = (Intent) initial[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.braratra.app.provider", output.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/1");
        answer(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A second answer to the same request is not delivered, because the callback is answered
        // only once.
        answer(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, delivered.size());
        assertArrayEquals(new Uri[] {picked}, delivered.get(0));
    }

    @Test
    public void resultsCoverSeveralFilesCameraCaptureAndCancel() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCameraApp(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri a = Uri.parse("content://x/a");
        Uri b = Uri.parse("content://x/b");
        choose("image/*");
        Intent several = new Intent();
        // Several picks arrive as ClipData and are delivered in their item order.
        several.setClipData(new ClipData("files", new String[] {"image/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        answer(chooser(), Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {a, b}, delivered.get(0));

        choose("video/mp4");
        ShadowActivity.IntentForResult chooser = chooser();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // A camera result without data delivers the output URI that the camera intent was given.
        answer(chooser, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), delivered.get(1)[0]);

        choose("image/*");
        // Cancelling the chooser delivers null.
        answer(chooser(), Activity.RESULT_CANCELED, null);
        assertNull(delivered.get(2));
    }

    @Test
    public void withoutCameraPermissionsAreAskedFirst() {
        // Without any permission, CAMERA, READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are requested
        // together.
        choose("image/*");
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Granting only CAMERA counts as a denial: a toast appears and the callback gets null.
        Hosts.answerPermissions(activity, Manifest.permission.CAMERA);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(delivered.get(0));

        choose("image/*");
        Hosts.answerPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // With all three permissions granted the chooser starts, and nothing more is delivered.
        assertEquals(Intent.ACTION_CHOOSER, chooser().intent.getAction());
        assertEquals(1, delivered.size());
    }

    @Test
    public void unansweredPermissionTimesOutAndNewRequestTakesOver() {
        choose("image/*");
        // After 14 s with no answer the callback is still waiting; one more second delivers null,
        // so the timeout falls between 14 and 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(delivered.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));

        choose("image/*");
        // A second request while one is pending answers the first with null at once.
        choose("image/*");
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));
        Hosts.answerPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        Uri picked = Uri.parse("content://x/c");
        // The pick goes to the newest callback, at index 2.
        answer(chooser(), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, delivered.get(2));
    }
}

/*
 * Tests MainActivity's WebChromeClient: geolocation prompts, and page camera and microphone
 * requests, are answered from the app's own permissions; custom views give fullscreen video; and
 * destroying the activity cleans up. PageRequest records each grant or deny in answers, and Hosts
 * plays the system's permission dialog.
 */
package com.braratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageChromeTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.findViewById(AppResources.id.webView);
    private final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    private final List<String> answers = new ArrayList<>();

    /** A page permission request that records the answer. */
    private final class PageRequest extends PermissionRequest {
        private final String[] resources;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://example.org"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answers.add("grant " + String.join(",", granted)); }
        @Override public void deny() { answers.add("deny"); }
    }

    /** A custom view as the WebView hands it over for a video. */
    static final class VideoSurfaceView extends View {
        /**
         * As a child of the custom view, this makes it count as a video at once, while a bare
         * FrameLayout leads to a query in the page.
         */
        VideoSurfaceView(Context context) {
            super(context);
        }
    }

    @Test
    public void geolocationIsGrantedWhenHeldElseAsked() {
        chrome.onGeolocationPermissionsShowPrompt("https://a.org", (origin, allow, retain) -> answers.add(origin + " " + allow));
        // Without location permission the prompt starts an ACCESS_FINE_LOCATION request; denying
        // answers the origin with false and shows location_denied.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Hosts.answerPermissions(activity);
        assertEquals(activity.getString(AppResources.string.location_denied), ShadowToast.getTextOfLatestToast());

        chrome.onGeolocationPermissionsShowPrompt("https://b.org", (origin, allow, retain) -> answers.add(origin + " " + allow));
        // Once the permission is granted, the waiting origin gets true, and a later origin gets
        // true at once with no new request.
        Hosts.answerPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://c.org", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(List.of("https://a.org false", "https://b.org true", "https://c.org true"), answers);
    }

    @Test
    public void cameraAndMicrophoneRequestsFollowAppPermissions() {
        // Protected media is denied at once without any app permission request, which gives the
        // first deny.
        chrome.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        chrome.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Granting only CAMERA grants just video capture out of the two resources.
        Hosts.answerPermissions(activity, Manifest.permission.CAMERA);

        // Video is now granted at once because CAMERA is held; audio still asks, and granting
        // nothing denies it.
        chrome.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        Hosts.answerPermissions(activity);
        assertEquals(List.of("deny", "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers);
    }

    @Test
    public void customViewGoesFullscreenAndBack() {
        FrameLayout video = new FrameLayout(activity);
        video.addView(new VideoSurfaceView(activity));
        // The custom view goes into the decor view, the WebView is hidden, and the window turns
        // fullscreen in landscape.
        chrome.onShowCustomView(video, () -> answers.add("hidden"));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertEquals(decor, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A second custom view while one is showing is refused by calling its callback at once.
        chrome.onShowCustomView(new FrameLayout(activity), () -> answers.add("refused"));
        assertEquals(List.of("refused"), answers);

        // Hiding detaches the view, restores the WebView and the orientation, and calls the first
        // view's callback.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(List.of("refused", "hidden"), answers);

        // Without a video surface the page is asked whether it plays a video
        chrome.onShowCustomView(new FrameLayout(activity), () -> { });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("querySelector('video')"));
        // The page answering true switches the orientation to landscape.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void lifecycleReachesWebViewAndDestroyCleansUp() {
        // Pause and resume are passed on to the WebView.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        chrome.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // Destroying denies the pending audio request, loads about:blank, destroys and detaches
        // the WebView, and removes the Android interface.
        controller.pause().stop().destroy();
        assertEquals(List.of("deny"), answers);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(webView.getParent());
        assertNull(shadowOf(webView).getJavascriptInterface("Android"));
    }
}

/*
 * Robolectric test that starts MainActivity once and checks its views, its JavaScript setting and
 * bridge, its first loaded URL, and how long the splash screen holds back drawing.
 */
package com.braratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startKeepsSplashTwoSecondsAndLoadsErrorPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(AppResources.id.webView);
        assertNotNull(activity.findViewById(AppResources.id.swipeRefreshLayout));
        assertNotNull(activity.findViewById(AppResources.id.fab));
        assertNotNull(activity.findViewById(AppResources.id.loading_indicator));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        // At start the WebView's last loaded URL is already the error page asset.
        assertEquals("file:///android_asset/error_page.html", shadowOf(webView).getLastLoadedUrl());

        // The splash screen cancels drawing of the content while it is kept
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true while a pre-draw listener cancels the draw.
        assertTrue(observer.dispatchOnPreDraw());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(observer.dispatchOnPreDraw());
        // At 2.1 s in total drawing is allowed, so the hold ends between 1.9 and 2.1 seconds of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(observer.dispatchOnPreDraw());
    }
}

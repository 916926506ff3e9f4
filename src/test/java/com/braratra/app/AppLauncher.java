/*
 * Robolectric run that takes MainActivity through create, start and resume, then prints whether
 * the main views were found, the URL handed to the WebView and the splash flag; it asserts
 * nothing, so it fails only if startup throws.
 */
package com.braratra.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen holds
 * (README: mvn -B test -Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView webView = activity.findViewById(AppResources.id.webView);
        System.out.println("MainActivity created: " + activity.getLocalClassName());
        System.out.println("views: webView=" + (webView != null)
                + " swipeRefreshLayout=" + (activity.findViewById(AppResources.id.swipeRefreshLayout) != null)
                + " fab=" + (activity.findViewById(AppResources.id.fab) != null)
                + " loading_indicator=" + (activity.findViewById(AppResources.id.loading_indicator) != null));
        // The shadow records the last URL given to loadUrl; no page is fetched.
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash kept: " + MainActivity.isSplashPending(activity));
    }
}

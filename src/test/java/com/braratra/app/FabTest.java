/*
 * Exercises MainActivity's floating button. A tap opens a popup menu whose items drive the
 * WebView, the exit and clear-cache dialogs act on the button pressed, and a drag moves the button
 * and snaps it to the nearer side. The helpers dispatch raw touch events, open the menu and pick
 * an item, and press dialog buttons before idling the main looper.
 */
package com.braratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FabTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(AppResources.id.webView);
    private final View fab = activity.findViewById(AppResources.id.fab);

    private void touch(int action, float x, float y) {
        // Down and event times are 0 with no meta state; the button receives the events directly
        // even while it is GONE.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private PopupWindow menu() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private void pick(int item) {
        fab.performClick();
        menu().getContentView().findViewById(item).performClick();
        assertFalse(menu().isShowing());
    }

    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs what the dialog button's handler posted, such as toasts and reloads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hiddenButtonTapOpensMenuAndClickClosesIt() {
        assertEquals(View.GONE, fab.getVisibility());
        // A 5-pixel move between down and up still counts as a tap, so the menu opens; clicking
        // the button again closes it.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 15, 15);
        touch(MotionEvent.ACTION_UP, 15, 15);
        assertTrue(menu().isShowing());
        fab.performClick();
        assertFalse(menu().isShowing());
    }

    @Test
    public void menuNavigatesTheWebView() {
        pick(AppResources.id.menu_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        webView.loadUrl("https://example.org/a");
        pick(AppResources.id.menu_home);
        assertEquals(activity.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());

        pick(AppResources.id.menu_forward);
        // With no history, forward is not called; after two history entries, back and forward each
        // run once.
        assertEquals(0, shadowOf(webView).getGoForwardInvocations());
        shadowOf(webView).pushEntryToHistory("https://example.org/a");
        shadowOf(webView).pushEntryToHistory("https://example.org/b");
        pick(AppResources.id.menu_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        pick(AppResources.id.menu_forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        pick(AppResources.id.menu_exit);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // With no page to go back to, the back item also raises the exit dialog, and its positive
        // button finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        pick(AppResources.id.menu_back);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheQuickOrDeepAfterWarning() throws Exception {
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        CookieManager.getInstance().setCookie("https://example.org", "sid=1");

        pick(AppResources.id.menu_clear_cache);
        // The negative button cancels and leaves the cache file. Positive is the quick clean,
        // which deletes cache files and the WebView disk cache but keeps cookies.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cached.exists());

        pick(AppResources.id.menu_clear_cache);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals("Cache cleared, reloading page", ShadowToast.getTextOfLatestToast());
        assertEquals("sid=1", CookieManager.getInstance().getCookie("https://example.org"));

        pick(AppResources.id.menu_clear_cache);
        // The neutral button leads to a Warning dialog whose positive button also removes cookies;
        // both cleans reload, giving two reloads in all.
        click(DialogInterface.BUTTON_NEUTRAL);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Warning", title.getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        assertEquals("Deep cleaning completed, reloading page", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void dragMovesButtonAndSnapsToNearerEdge() {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // The button follows the finger by the drag delta from its start at 0,0. On a
        // 320-pixel-wide screen, moving from 10,10 to 310,40 puts it at 300,30.
        touch(MotionEvent.ACTION_MOVE, width - 10, 40);
        assertEquals(width - 20, fab.getX(), 0.5f);
        assertEquals(30, fab.getY(), 0.5f);
        touch(MotionEvent.ACTION_UP, width - 10, 40);
        // Half a second lets the snap finish. A button in the right half ends at the width minus
        // the button's width, and a drag opens no menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(width - fab.getWidth(), fab.getX(), 0.5f);
        assertNull(menu());

        touch(MotionEvent.ACTION_DOWN, width - 10, 10);
        // Dragged back into the left half, it snaps to x 0.
        touch(MotionEvent.ACTION_MOVE, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, fab.getX(), 0.5f);
    }
}

/*
 * Robolectric tests that set up MainActivity and call its WebView client callbacks directly. They
 * check which URLs stay in the WebView and which go to other apps, the loading indicator and error
 * handling, the back key, and how page alert, confirm and prompt dialogs settle. JUnit makes a new
 * instance per test, so each test gets a fresh activity and an empty settled list.
 */
package com.braratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Asset URL the activity loads in place of a failed page; the tests compare the WebView's last
     * loaded URL against it.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(AppResources.id.webView);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    /**
     * Collects what SSL handlers and JavaScript result receivers report, in call order, so a test
     * can compare the whole sequence at its end.
     */
    private final List<String> settled = new ArrayList<>();

    /**
     * Builds a GET request stub in which only the URL and the main-frame flag vary; a false flag
     * stands for a subresource such as an image.
     */
    private static WebResourceRequest mainFrame(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper lets the dialog's click listener and dismissal run before the caller
     * asserts.
     */
    private void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retryFromErrorPageReloadsMainPage() {
        // After retryLoad the last loaded URL is the error page asset, not about:blank.
        webView.loadUrl("about:blank");
        ((MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android")).retryLoad();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksStayInsideOrOpenAnotherApp() throws Exception {
        // Sets the private base URL by reflection so that host matching is checked against a known
        // host; renaming that field breaks this lookup.
        Field baseUrl = MainActivity.class.getDeclaredField("mBaseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(activity, "https://www.example.org/home");
        // A false return lets the WebView load the URL itself: the bare domain and an http
        // subdomain of the base host both stay in, as do data: and javascript:void(0).
        for (String url : new String[] {"https://example.org", "http://shop.example.org/a", "data:text/html,x", "javascript:void(0)"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, mainFrame(url, true)));
        }
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The base domain appearing only in the path does not count, because the host is
        // other.test, so the URL goes to another app with the same data string.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("https://other.test/example.org", true)));
        assertEquals("https://other.test/example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        // A javascript: URL other than void(0) and an empty string are both swallowed, and the
        // assertNull shows that neither started an activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("javascript:fetch('/x')", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("tel:123", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:123", intent.getDataString());

        // With activity checking on, an intent that no app resolves fails to start, and the
        // activity reports this with a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "myapp://open"));
        assertEquals("No app found to open this", ShadowToast.getTextOfLatestToast());

        // A blob: URL is not followed; instead the activity evaluates script in the page that
        // passes the data to the Android bridge's downloadBase64.
        assertTrue(client.shouldOverrideUrlLoading(webView, "blob:https://example.org/1"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Android.downloadBase64"));
    }

    @Test
    public void pageLoadShowsIndicatorAndErrorsShowErrorPage() {
        View indicator = activity.findViewById(AppResources.id.loading_indicator);
        client.onPageStarted(webView, "https://example.org", null);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        client.onPageFinished(webView, "https://example.org");
        assertEquals(View.GONE, indicator.getVisibility());

        webView.loadUrl("https://example.org");
        // A subresource error leaves the page alone, while a main-frame error replaces it with the
        // error page; the error object is null in both calls.
        client.onReceivedError(webView, mainFrame("https://example.org/a.png", false), null);
        assertEquals("https://example.org", shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, mainFrame("https://example.org", true), null);
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());

        // The handler records which way the error was settled; only cancel is expected, never
        // proceed.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { settled.add("ssl cancel"); }
            @Override public void proceed() { settled.add("ssl proceed"); }
        };
        client.onReceivedSslError(webView, handler, null);
        assertEquals(List.of("ssl cancel"), settled);
    }

    @Test
    public void backGoesBackElseConfirmsExit() {
        // With history, the back key goes back once; without it a dialog appears, where the
        // negative button keeps the activity and the positive one finishes it.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDialogsSettleTheirResultOnce() {
        // Records a prompt's typed string, or the boolean for other results, each time a result
        // reaches this receiver.
        JsResult.ResultReceiver receiver = r -> settled.add(r instanceof JsPromptResult
                ? ((JsPromptResult) r).getStringResult() : String.valueOf(r.getResult()));
        JsResult alert = new JsResult(receiver);
        chrome.onJsAlert(webView, "https://example.org", "Hello", alert);
        assertEquals(activity.getString(AppResources.string.hint), text(androidx.appcompat.R.id.alertTitle));
        assertEquals("Hello", text(android.R.id.message));
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shadowOf(alert).wasCancelled());

        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(webView, "https://example.org", "Sure?", confirm);
        assertEquals(activity.getString(AppResources.string.pconfirm), text(androidx.appcompat.R.id.alertTitle));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(webView, "https://example.org", "Name?", "Ann", prompt);
        assertEquals("Name?", text(android.R.id.message));
        // The prompt's input is the first child of the dialog's custom panel and starts with the
        // page's default value, Ann.
        EditText field = (EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Ann", field.getText().toString());
        field.setText("Bob");
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shadowOf(prompt).wasCancelled());

        JsResult closed = new JsResult(receiver);
        chrome.onJsConfirm(webView, "https://example.org", "Gone?", closed);
        // Dismissing the dialog without any button still settles the result as cancelled once the
        // looper runs.
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(closed).wasCancelled());
        // Only the two confirmed results reach the receiver: the alert's true and the prompt's
        // edited Bob. Both cancellations show only through wasCancelled.
        assertEquals(List.of("true", "Bob"), settled);
    }

    private String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }
}

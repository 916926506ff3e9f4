/*
 * Checks DownloadModule through MainActivity's WebView. Link downloads enter through the shadow's
 * DownloadListener and data URLs through the Android JavaScript interface. The tests then read the
 * queued DownloadManager requests, MediaStore inserts and toasts. Work that the module posts to
 * the main looper only shows up after idle().
 */
package com.braratra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(AppResources.id.webView);
    private final DownloadListener listener = shadowOf(webView).getDownloadListener();
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so it is set back to 35 after each test, undoing the 28 that
        // the permission test sets.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity.JavaScriptInterface page() {
        // The object MainActivity registered under the name Android, which page script calls.
        return (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void linkDownloadIsEnqueuedWithHeadersAndGuessedName() {
        // The cookie stored for the link's URL is expected back as the request's Cookie header.
        CookieManager.getInstance().setCookie("https://example.org/files/report.pdf", "session=abc");
        listener.onDownloadStart("https://example.org/files/report.pdf", "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        idle();

        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
        // The expected Referer is the URL of the local error page asset.
        assertTrue(headers.contains(Pair.create("Referer", "file:///android_asset/error_page.html")));
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badLinkIsReportedNotEnqueued() {
        // DownloadManager.Request rejects an ftp URI, so the module catches the error, shows the
        // failure toast and queues nothing.
        listener.onDownloadStart("ftp://example.org/x.bin", "UA/1", null, "application/octet-stream", 1);
        idle();
        assertEquals(0, downloads.getRequestCount());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobLinkIsReadByPageScript() {
        // A blob URL is not enqueued; script evaluated in the page reads the blob and passes
        // reader.result to Android.downloadBase64.
        listener.onDownloadStart("blob:https://example.org/1234", "UA/1", null, "text/plain", 5);
        idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("Android.downloadBase64(reader.result)"));
        // The URL appears in the script with its slashes escaped as \/.
        assertTrue(script.contains("example.org\\/1234"));
    }

    @Test
    public void dataUrlFromPageIsSavedUnderDownloads() {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Resetting the id makes the module's insert return the Downloads URI ending in 1, and the
        // next line registers the output stream for that URI.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);

        page().downloadBase64("data:text/plain;base64,aGVsbG8=");
        idle();

        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), saved.toByteArray());
        android.content.ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".txt"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to Downloads: "));
    }

    @Test
    public void pageErrorAndNonDataTextReportFailure() {
        // Neither input starts with a data: header before a comma, so each gives one failure toast
        // and no insert.
        page().downloadBase64("error:Failed to fetch");
        idle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        page().downloadBase64("just some text");
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void belowAndroid10DownloadWaitsForStoragePermission() {
        // Below Android 10, with the permission not yet held, the download is held back and a
        // storage permission request is made instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        listener.onDownloadStart("https://example.org/a.zip", "UA/1", null, "application/zip", 1);
        idle();
        assertEquals(0, downloads.getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting runs the held download, which takes the name a.zip from the URL alone.
        Hosts.answerPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idle();
        assertEquals(1, downloads.getRequestCount());
        assertEquals("a.zip", shadowOf(downloads.getRequest(0)).getTitle().toString());

        // With the permission denied again, the second download waits; an answer granting nothing
        // drops it, leaving one request and the storage_denied toast.
        shadowOf(activity).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onDownloadStart("https://example.org/b.zip", "UA/1", null, "application/zip", 1);
        idle();
        Hosts.answerPermissions(activity);
        idle();
        assertEquals(1, downloads.getRequestCount());
        assertEquals(activity.getString(AppResources.string.storage_denied), ShadowToast.getTextOfLatestToast());
    }
}

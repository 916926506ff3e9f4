/*
 * Tests the image long-press options of MainActivity: saving a data or HTTP image to the gallery,
 * the failure toasts, the permission wait below Android 10, and QR scanning. Native graphics mode
 * makes Bitmap encoding, decoding and the QR pixels real. A local HttpServer serves images and
 * records each request's headers. Results arrive asynchronously, so await polls while idling the
 * main looper.
 */
package com.braratra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(AppResources.id.webView);
    private final List<Headers> received = new ArrayList<>();
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private HttpServer server;

    @Before
    public void galleryStream() {
        // The first gallery insert is expected at the Images URI ending in 1, and its bytes
        // collect in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
    }

    @After
    public void tearDown() {
        // Restores the SDK level lowered by the permission test and frees the server's port.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        if (server != null) server.stop(0);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap picture(String qrText) throws Exception {
        // A 200 by 200 white picture. With text, each set module of the QR matrix is painted as a
        // black pixel; with null the picture stays blank, which the no-QR case relies on.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (qrText != null) {
            BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
        }
        return bitmap;
    }

    private static String dataUri(Bitmap bitmap) {
        return "data:image/png;base64," + Base64.encodeToString(png(bitmap), Base64.NO_WRAP);
    }

    /** Serves /img.png, /missing (404) and /text on 127.0.0.1, recording each request's headers. */
    private String serve() throws Exception {
        byte[] image = png(picture(null));
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            // Only /img.png gets the PNG; every other path gets text, and /missing also gets
            // status 404.
            byte[] body = path.equals("/img.png") ? image : "not an image".getBytes();
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 rounds of 20 ms, about five seconds, idling the main looper each round
        // so posted results reach dialogs and toasts; on timeout the latest toast becomes the
        // failure message.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    /**
     * Calls the page-facing long-press entry directly, then picks an item from the options dialog:
     * 0 saves and 1 scans.
     */
    private void chooseOption(String url, int item) {
        ((MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android")).onImageLongPress(url);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void longPressOpensOptionsAndSavesDataImageToGallery() throws Exception {
        // Finishing a page injects the script that forwards an image's src on long press.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.org");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.Android.onImageLongPress(target.src)"));
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://x/a.png"));
        // A native long click on an image hit returns true and shows the same options dialog.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Image Operations", shadowOf(options).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Save Image", "Scan QR Code"}, shadowOf(options).getItems());

        chooseOption(dataUri(picture(null)), 0);
        awaitToast("Image saved to gallery");
        assertNotNull(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()));
    }

    @Test
    public void httpImageIsFetchedWithPageCookieAndReferer() throws Exception {
        String base = serve();
        // The cookie is stored for the image URL and the page URL comes from loadUrl; both are
        // expected on the fetch, along with an Android User-Agent and an image Accept header.
        CookieManager.getInstance().setCookie(base + "/img.png", "sid=42");
        webView.loadUrl("https://example.org/page");
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/img.png"));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitToast("Image saved to gallery");
        Headers headers = received.get(0);
        assertEquals("sid=42", headers.getFirst("Cookie"));
        assertEquals("https://example.org/page", headers.getFirst("Referer"));
        assertTrue(headers.getFirst("User-Agent").contains("Android"));
        assertTrue(headers.getFirst("Accept").startsWith("image/webp"));
        assertNotNull(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()));
    }

    @Test
    public void failedFetchesEndInToastAndClearPendingSave() throws Exception {
        String base = serve();
        // The 404 and the non-image body each reach the server, and the malformed URL never does,
        // so two requests are recorded.
        chooseOption(base + "/missing", 0);
        awaitToast("Image download failed: HTTP 404");
        chooseOption(base + "/text", 0);
        awaitToast("Image decoding failed");
        chooseOption("not a url", 0);
        awaitToast("Download failed");
        // Nothing is left to save when a permission answer comes in later
        MainActivity.onStoragePermissionResult(activity, true);
        // The sleep gives a stray save time to make a third request, which must not happen.
        Thread.sleep(200);
        assertEquals(2, received.size());
    }

    @Test
    public void belowAndroid10SaveWaitsForStoragePermission() throws Exception {
        // Below Android 10 a save first asks for the storage permission; denying shows
        // storage_denied and writes no IMG_.jpg in Pictures.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_.jpg");
        chooseOption(dataUri(picture(null)), 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Hosts.answerPermissions(activity);
        assertEquals(activity.getString(AppResources.string.storage_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(picture.exists());

        chooseOption(dataUri(picture(null)), 0);
        // Granting lets the held save run; the toast and the file are checked at once, with no
        // polling.
        Hosts.answerPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(picture.length() > 0);
    }

    @Test
    public void scanQrCodeShowsContentAndCopiesIt() throws Exception {
        chooseOption(dataUri(picture("https://example.org/qr")), 1);
        // Waits until the latest dialog has no list, meaning the result dialog has replaced the
        // options.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() == null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("QR Code Content", shadowOf(result).getTitle().toString());
        assertEquals("https://example.org/qr", shadowOf(result).getMessage().toString());
        // The positive button copies the decoded text to the clipboard.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/qr", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A blank picture gives the no-QR toast.
        chooseOption(dataUri(picture(null)), 1);
        awaitToast("No QR code found");
    }
}

/*
 * Takes downloads from the page and stores them in the public Downloads folder. Links go to the
 * system DownloadManager. Data URLs that page script has read are decoded and written through
 * MediaStore on Android 10 and up, or straight into the folder below it. Below Android 10 a link
 * download waits in pendingDownload until the storage permission launcher answers, and
 * handlePermissionResult then runs or drops it. Every toast is posted to the main-thread handler,
 * and cleanup empties that handler along with the held download and the launcher.
 */
package com.braratra.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Download module
 * Runs link downloads through DownloadManager and saves the data URLs that the page hands over
 */
public class DownloadModule {

    private final AppCompatActivity activity;
    /**
     * Main-looper handler for every toast, so these methods may be called off the main thread;
     * cleanup removes whatever is still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActivityResultLauncher permissionLauncher;
    // The download held back until the storage permission is answered
    private Runnable pendingDownload;

    /**
     * The launcher is registered here, so this module must be built while the activity is being
     * created.
     */
    public DownloadModule(AppCompatActivity activity) {
        this.activity = activity;
        // AndroidX throws if registration happens after the activity is started; the
        // RequestPermission contract answers one permission with a single granted flag.
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ModuleResultCallback(2, this));
    }

    /**
     * Entry points invoked by the launcher callback and the posted runnables.
     */
    public static void onPermissionResult(DownloadModule module, Boolean granted) {
        module.handlePermissionResult(granted);
    }

    public static void launchStoragePermissionRequest(DownloadModule module) {
        module.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Arguments run url, userAgent, contentDisposition, mimetype, cookie, referer, matching
     * download rather than the order startDownload takes.
     */
    public static void runDownload(DownloadModule module, String url, String userAgent,
                                   String contentDisposition, String mimetype, String cookie, String referer) {
        module.download(url, userAgent, contentDisposition, mimetype, cookie, referer);
    }

    public static void displayToast(DownloadModule module, String message) {
        Toast.makeText(module.activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Download a link that the WebView hands over
     */
    public void startDownload(String url, String contentDisposition, String mimeType,
                              String userAgent, String cookie, String referer) {
        // Wrapping the call lets it run now or later from handlePermissionResult; userAgent moves
        // to second place here to match download.
        Runnable download = new DeferredCallRunnable(this, url, userAgent, contentDisposition,
                mimeType, cookie, referer);
        // Below Android 10 the public Downloads folder needs the storage permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Only one download is held, so a second one started before the answer replaces the
            // first, and the first never runs.
            pendingDownload = download;
            mainHandler.post(new ModuleTaskRunnable(0, this));
        } else {
            download.run();
        }
    }

    private void handlePermissionResult(boolean granted) {
        // The held download is taken and cleared before anything runs, so a repeated answer finds
        // nothing; on denial it is dropped and only the toast remains.
        Runnable download = pendingDownload;
        pendingDownload = null;
        if (!granted) {
            showToast(activity.getString(AppResources.string.storage_denied));
        } else if (download != null) {
            download.run();
        }
    }

    private void download(String url, String userAgent, String contentDisposition,
                          String mimetype, String cookie, String referer) {
        try {
            // The name comes from Content-Disposition, the URL and the MIME type; attachment;
            // filename="report.pdf" gives report.pdf as both title and file name.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // The Request constructor rejects schemes other than http and https, so an ftp link
            // ends in the catch below with nothing enqueued.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.addRequestHeader("Referer", referer);
            request.setMimeType(mimetype);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            showToast("Downloading " + fileName);
        } catch (Exception e) {
            // Any failure while building or enqueuing becomes a generic toast instead of an
            // exception reaching the WebView.
            showToast("Download failed");
        }
    }

    /**
     * Save a blob that the page read as a data URL, or report the error that it sent instead
     */
    public void handleBase64Download(String base64Data) {
        // data:<mime>;base64,<payload>, or error:<message> when the page could not read the blob
        int comma = base64Data.indexOf(',');
        // Example: in data:text/plain;base64,aGVsbG8= the comma is at index 22, so the header is
        // data:text/plain;base64. With no comma, or a comma at index 0, the header is empty and
        // fails the check below, which is how error:<message> input is rejected.
        String header = comma > 0 ? base64Data.substring(0, comma) : "";
        if (!header.startsWith("data:") || !header.endsWith(";base64")) {
            showToast("Download failed");
            return;
        }
        try {
            // Cuts the 5-character data: prefix and the 7-character ;base64 suffix, leaving
            // text/plain in the example above.
            String mimeType = header.substring(5, header.length() - 7);
            byte[] bytes = Base64.decode(base64Data.substring(comma + 1), Base64.DEFAULT);
            // text/plain maps to txt; an unknown type gives null, and the file is then saved with
            // no suffix.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // The name is download_ plus the current time in milliseconds, so two saves in the
            // same millisecond would get the same name.
            String fileName = "download_" + System.currentTimeMillis()
                    + (extension != null ? "." + extension : "");

            // try-with-resources closes the stream even if the write fails; bad Base64 and write
            // errors both land in the catch below.
            try (OutputStream out = openDownloadFile(fileName, mimeType)) {
                out.write(bytes);
            }
            showToast("Saved to Downloads: " + fileName);
        } catch (Exception e) {
            showToast("Download failed");
        }
    }

    private OutputStream openDownloadFile(String fileName, String mimeType) throws Exception {
        // From Android 10 the file is a MediaStore.Downloads row whose relative path places it in
        // Downloads, and the content URI returned by the insert is opened for writing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            return activity.getContentResolver().openOutputStream(uri);
        }
        // Below Android 10 the file is written directly into the public folder; the result of
        // mkdirs is not checked, so a missing folder shows up as an exception from
        // FileOutputStream.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return new FileOutputStream(new File(dir, fileName));
    }

    private void showToast(String message) {
        // The toast appears only once the main looper runs, which is why tests idle it before
        // reading toasts.
        mainHandler.post(new ForwardingRunnable(this, message, 2));
    }

    /**
     * Drop what is held and posted, and release the launcher
     */
    public void cleanup() {
        pendingDownload = null;
        // Passing null removes every queued callback and message, so toasts and a permission
        // request that have not run yet are dropped.
        mainHandler.removeCallbacksAndMessages(null);
        permissionLauncher = null;
    }
}

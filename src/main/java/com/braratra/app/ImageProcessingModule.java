/*
 * Offers save and QR-scan actions for an image given as a URL or a data URI. Network work runs on
 * one background thread, and results come back through toasts and dialogs on the main thread.
 * showImageOptions records the URL and shows a two-item dialog whose items are ImageProcessingTask
 * runnables. A save decodes a data URI inline or downloads on the executor, then writes a JPEG
 * through MediaStore on Android 10 and later, or into the public Pictures folder otherwise. On
 * older versions without write permission, the bitmap is kept and the permission callback is
 * invoked so that processPendingTasks can retry later; clearPendingState resets the URL, bitmap,
 * referer and flag when a save path ends.
 */
package com.braratra.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageProcessingModule {
    /**
     * Used for dialogs, toasts, the clipboard, the content resolver and broadcasts.
     */
    private final Context context;
    /**
     * A single thread, so downloads and QR recognitions run one at a time in the order they were
     * queued.
     */
    private final ExecutorService executor;
    /**
     * Set by showImageOptions; processPendingTasks saves it when no bitmap is waiting.
     */
    private String pendingImageUrl;
    /**
     * Decoded image held while storage permission is requested below Android 10.
     */
    private Bitmap pendingBitmap;
    private PermissionRequestCallback permissionRequestCallback;
    private boolean isPendingSave;
    /**
     * Sent as the Referer header on downloads; when null, the image URL itself is used.
     */
    private String pendingReferer;

    public interface PermissionRequestCallback {
        void requestStoragePermission();
    }

    public ImageProcessingModule(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Re-encodes the whole bitmap as JPEG at quality 100 in memory, so the saved bytes come from
     * the decoded pixels and not from the downloaded file; transparency is lost because JPEG has
     * no alpha.
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Builds but does not open the connection, because the caller's getResponseCode triggers the
     * request. It uses 15-second connect and read timeouts, follows redirects, and sends the
     * WebView's cookies for the URL along with browser-like headers.
     */
    private HttpURLConnection buildImageConnection(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);

        // Taken from the shared WebView cookie store, so a session set by pages in the WebView
        // also applies to this download.
        String cookie = CookieManager.getInstance().getCookie(urlString);
        String referer = pendingReferer != null ? pendingReferer : urlString;
        connection.setRequestProperty("Referer", referer);
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");
        connection.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8");
        connection.setRequestProperty("Accept-Language", "");
        connection.setRequestProperty("Sec-Fetch-Dest", "image");
        connection.setRequestProperty("Sec-Fetch-Mode", "no-cors");
        connection.setRequestProperty("Sec-Fetch-Site", "same-origin");
        return connection;
    }

    /**
     * Runs on the main thread from the result dialog's button, so the toast is shown directly.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("QR Code Content", text);
        clipboard.setPrimaryClip(clip);
        showToast("Copied to clipboard");
    }

    /**
     * Takes the text between the first and second comma of a URI such as
     * "data:image/png;base64,AAAA" and decodes it as Base64. It returns null if there is no comma
     * or the bytes are not an image, and malformed Base64 throws IllegalArgumentException to the
     * caller.
     */
    private Bitmap decodeBase64Image(String dataUri) {
        String[] parts = dataUri.split(",");
        if (parts.length < 2) return null;

        byte[] imageBytes = Base64.decode(parts[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Copies every pixel into an int array of width times height entries (a 1000x1000 image takes
     * a million ints), turns it into luminance, binarizes it and asks MultiFormatReader. The
     * reader is given no hints, so it may also decode barcode formats other than QR; the result is
     * the decoded text, or null.
     */
    private String decodeQRCode(Bitmap bitmap) {
        try {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            MultiFormatReader reader = new MultiFormatReader();
            try {
                return reader.decode(binaryBitmap).getText();
            } catch (NotFoundException e) {
                // No QR code in the image
                return null;
            }
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Data URIs are decoded inline; anything else is downloaded with buildImageConnection. A
     * non-2xx status or any exception yields null, and the connection is disconnected on every
     * path.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        if (imageUrl.startsWith("data:image")) {
            return decodeBase64Image(imageUrl);
        } else {
            HttpURLConnection connection = null;
            try {
                connection = buildImageConnection(imageUrl);
                int code = connection.getResponseCode();
                // For example, 304 or 404 gives null, the same as a download error.
                if (code < 200 || code >= 300) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    /**
     * Consulted only below Android 10, where writing to the public Pictures folder needs this
     * permission.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void recognizeQRCode(String imageUrl) {
        // Kind 5 hits ImageProcessingTask's default branch, which runs runRecognizeQRCode on the
        // executor thread.
        executor.execute(new ImageProcessingTask(this, imageUrl, 5));
    }

    /**
     * Runs on the calling thread, which is the main thread when it comes from the dialog item. Any
     * failure shows the error message and drops the pending state.
     */
    private void saveBase64Image(String dataUri) {
        try {
            String[] parts = dataUri.split(",");
            if (parts.length < 2) return;

            byte[] imageBytes = Base64.decode(parts[1], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            saveImageToGallery(bitmap);
        } catch (Exception e) {
            showToast("Save failed:" + e.getMessage());
            clearPendingState();
        }
    }

    /**
     * Data URIs are saved synchronously on the current thread, while URLs are queued to the
     * executor.
     */
    private void saveImage(String imageUrl) {
        if (imageUrl.startsWith("data:image")) {
            saveBase64Image(imageUrl);
        } else {
            saveImageFromUrl(imageUrl);
        }
    }

    private void saveImageFromUrl(String imageUrl) {
        // Kind 1 makes the task call runSaveImageFromUrl on the executor thread.
        executor.execute(new ImageProcessingTask(this, imageUrl, 1));
    }

    /**
     * A null bitmap only clears the state, with no toast. Otherwise it picks MediaStore on Android
     * 10 and later, a direct file write when permission is held, or defers the save until
     * permission is granted.
     */
    private void saveImageToGallery(Bitmap bitmap) {
        if (bitmap == null) {
            clearPendingState();
            return;
        }

        try {
            String timeStamp = new SimpleDateFormat("", Locale.getDefault()).format(new Date());
            String fileName = "IMG_" + timeStamp + ".jpg";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveUsingMediaStore(bitmap, fileName);
            } else {
                if (hasStoragePermission()) {
                    saveToExternalStorage(bitmap, fileName);
                } else {
                    // Kept so processPendingTasks can call this method again once permission has
                    // been granted.
                    pendingBitmap = bitmap;
                    isPendingSave = true;
                    if (permissionRequestCallback != null) {
                        permissionRequestCallback.requestStoragePermission();
                        showToast("Please grant storage permission");
                    } else {
                        // With no callback, nothing could retry, so the waiting bitmap is dropped.
                        showToast("Saving image requires storage permission");
                        clearPendingState();
                    }
                }
            }
        } catch (Exception e) {
            showToast("Save failed: " + e.getMessage());
            clearPendingState();
        }
    }

    /**
     * Writes the JPEG into the public Pictures folder and broadcasts a media scan so the gallery
     * lists the new file. The pending state is cleared on every exit path.
     */
    private void saveToExternalStorage(Bitmap bitmap, String fileName) {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs is attempted only when the folder is missing; if that also fails, the save is
        // abandoned.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            showToast("Unable to create directory");
            clearPendingState();
            return;
        }

        File imageFile = new File(storageDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            fos.write(bitmapToBytes(bitmap));
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(imageFile));
            context.sendBroadcast(mediaScanIntent);
            showToast("Image saved to gallery");
        } catch (IOException e) {
            showToast("Save failed: " + e.getMessage());
        }
        clearPendingState();
    }

    /**
     * Inserts a row into the shared images collection under Pictures, which needs no storage
     * permission, then streams the JPEG bytes into the returned URI.
     */
    private void saveUsingMediaStore(Bitmap bitmap, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            showToast("Unable to save image");
            clearPendingState();
            return;
        }

        try (OutputStream fos = context.getContentResolver().openOutputStream(uri)) {
            if (fos != null) {
                fos.write(bitmapToBytes(bitmap));
                showToast("Image saved to gallery");
            }
        } catch (IOException e) {
            showToast("Save failed: " + e.getMessage());
        }
        clearPendingState();
    }

    private void showQRCodeResult(String content) {
        // A null result means no code was found or decoding failed.
        if (content == null) {
            showToast("No QR code found");
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("QR Code Content")
                .setMessage(content)
                .setPositiveButton("Copy", new DialogClickListener(this, 1, content))
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * A toast has to be shown from a looper thread, so calls from the executor post a kind 2 task,
     * which runs runShowToast on the main looper.
     */
    private void showToast(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new ImageProcessingTask(this, message, 2));
        }
    }

    /**
     * Called at the end of each save path, whether it succeeded or failed, so a later
     * processPendingTasks does not repeat a finished save.
     */
    public void clearPendingState() {
        pendingImageUrl = null;
        pendingBitmap = null;
        isPendingSave = false;
        pendingReferer = null;
    }

    /**
     * A bitmap waiting for permission takes precedence; otherwise it re-runs the save of the URL
     * picked in showImageOptions.
     */
    public void processPendingTasks() {
        if (isPendingSave && pendingBitmap != null) {
            saveImageToGallery(pendingBitmap);
            clearPendingState();
        } else if (pendingImageUrl != null) {
            saveImage(pendingImageUrl);
            // The save clears the rest when it ends; the download still needs the referer
            pendingImageUrl = null;
        }
    }

    /**
     * Has to be set before the save or scan task runs, because buildImageConnection reads it when
     * the executor gets to the task.
     */
    public void setPendingReferer(String referer) {
        this.pendingReferer = referer;
    }

    public void setPermissionRequestCallback(PermissionRequestCallback callback) {
        this.permissionRequestCallback = callback;
    }

    /**
     * Both items capture imageUrl: Save Image runs kind 3 (runSaveImage) and Scan QR Code runs
     * kind 4 (runScanQRCode).
     */
    public void showImageOptions(final String imageUrl) {
        this.pendingImageUrl = imageUrl;
        List<Pair<String, Runnable>> items = new ArrayList<>();
        items.add(new Pair<>("Save Image", new ImageProcessingTask(this, imageUrl, 3)));
        items.add(new Pair<>("Scan QR Code", new ImageProcessingTask(this, imageUrl, 4)));

        // Labels follow the list order, so the index which reported by the dialog selects the
        // matching Runnable in runListItemAction.
        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = items.get(i).first;
        }

        new AlertDialog.Builder(context)
                .setTitle("Image Operations")
                .setItems(labels, new DialogItemClickListener(0, items))
                .show();
    }

    /**
     * Converts ARGB pixels to grayscale as the unweighted mean of R, G and B, ignoring alpha. For
     * example, 0xFF336699 gives (51+102+153)/3 = 102. Values above 127 are stored as negative
     * bytes, and zxing reads them back as unsigned. The pixels array needs at least width times
     * height entries.
     */
    public static class RGBLuminanceSource extends LuminanceSource {
        private final byte[] luminances;
        private final int width;

        public RGBLuminanceSource(int width, int height, int[] pixels) {
            super(width, height);
            this.width = width;
            this.luminances = new byte[width * height];

            for (int my = 0; my < height; my++) {
                for (int mx = 0; mx < width; mx++) {
                    int index = my * width + mx;
                    int color = pixels[index];
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = color & 0xFF;
                    luminances[index] = (byte) ((r + g + b) / 3);
                }
            }
        }

        @Override
        public byte[] getMatrix() {
            // Returns the internal array itself, so changing it changes the source.
            return luminances;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(luminances, y * width, row, 0, width);
            return row;
        }
    }

    // ==================== Task-runner methods invoked by ImageProcessingTask and dialog listeners ====================

    /* package */ void runShowQRCodeResult(String content) {
        showQRCodeResult(content);
    }

    /* package */ void runRecognizeQRCode(String imageUrl) {
        try {
            Bitmap bitmap = getBitmapFromUrl(imageUrl);
            if (bitmap != null) {
                final String content = decodeQRCode(bitmap);
                new Handler(Looper.getMainLooper()).post(new ImageProcessingTask(this, content, 0));
            } else {
                showToast("No QR code found");
            }
        } catch (Exception e) {
            showToast("QR code recognition failed");
        }
    }

    /* package */ void runSaveImageFromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = buildImageConnection(imageUrl);
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                try (InputStream inputStream = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        saveImageToGallery(bitmap);
                    } else {
                        showToast("Image decoding failed");
                        clearPendingState();
                    }
                }
            } else {
                showToast("Image download failed: HTTP " + code);
                clearPendingState();
            }
        } catch (Exception e) {
            showToast("Download failed");
            clearPendingState();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /* package */ void runSaveImage(String imageUrl) {
        // Called by the Save Image dialog item on the main thread.
        saveImage(imageUrl);
    }

    /* package */ void runScanQRCode(String imageUrl) {
        recognizeQRCode(imageUrl);
    }

    /* package */ static void runListItemAction(List<Pair<String, Runnable>> items, DialogInterface dialog, int which) {
        items.get(which).second.run();
    }

    /* package */ void runCopyToClipboard(String content, DialogInterface dialog, int which) {
        // dialog and which are ignored; only the captured content is copied.
        copyToClipboard(content);
    }

    /* package */ void runShowToast(String message) {
        // Calls Toast directly, so this must run on the main thread; showToast arranges that.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

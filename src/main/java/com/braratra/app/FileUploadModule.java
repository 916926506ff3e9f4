/*
 * Connects a WebView's file input requests to Android pickers. onShowFileChooser stores the page's
 * callback and parameters, then either opens a chooser at once or first asks for camera and media
 * permissions while a timeout runs. The chooser offers a picker for images and videos and, when a
 * camera app resolves, a capture intent that writes into a FileProvider file. Results from the
 * launchers registered in the constructor come back through the static entry points and become a
 * Uri array, or null for a cancel. That array goes to the stored callback, and then the shared
 * request state is reset, so at most one request is pending at a time.
 */
package com.braratra.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * File upload processing module
 * Encapsulates all file selection and upload logic
 */
public class FileUploadModule {

    private static final String TAG = "FileUploadModule";
    private static final long UPLOAD_TIMEOUT_MS = 15000; // 15 seconds timeout

    /**
     * The host activity supplies the launcher registration, the package manager and content
     * resolver, the storage directories and the Toast context.
     */
    private final AppCompatActivity activity;
    /**
     * The WebView callback for the request in progress; non-null means a request is pending and
     * still owes the page an answer.
     */
    private ValueCallback<Uri[]> uploadMessages;
    private ActivityResultLauncher fileChooserLauncher;
    private ActivityResultLauncher permissionLauncher;
    /**
     * Both are built on the main looper and reused for every request, so removeCallbacks cancels
     * any timeout that is still pending.
     */
    private Handler uploadTimeoutHandler;
    private Runnable uploadTimeoutRunnable;
    /**
     * Set only when a capture intent was built; it must stay set until the result arrives so the
     * captured file can be returned or deleted.
     */
    private Uri cameraPhotoUri; // Camera photo/video URI
    /**
     * Kept only so createCameraIntent can read the page's accept types; it is cleared together
     * with the callback.
     */
    private WebChromeClient.FileChooserParams fileChooserParams; // Store file chooser parameters

    public FileUploadModule(AppCompatActivity activity) {
        this.activity = activity;
        // registerForActivityResult must run before the activity reaches STARTED, so this module
        // has to be constructed early, for example in onCreate.
        initActivityResultLaunchers();
        initTimeoutHandler();
    }

    /**
     * Initialize ActivityResultLaunchers
     */
    private void initActivityResultLaunchers() {
        // File chooser launcher
        fileChooserLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ModuleResultCallback(0, this)
        );

        // Permission launcher
        permissionLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ModuleResultCallback(1, this)
        );
    }

    private void initTimeoutHandler() {
        uploadTimeoutHandler = new Handler(Looper.getMainLooper());
        uploadTimeoutRunnable = new ModuleTaskRunnable(1, this);
    }

    /**
     * Entry points invoked by the launcher and timeout callbacks.
     */
    public static void onUploadTimeout(FileUploadModule module) {
        // Runs on the main looper once UPLOAD_TIMEOUT_MS has passed after a permission request
        // without a permission result.
        module.handleUploadTimeout();
    }

    public static void onFileChooserResult(FileUploadModule module, ActivityResult result) {
        module.handleFileChooserActivityResult(result);
    }

    public static void onPermissionResult(FileUploadModule module, Map permissions) {
        module.handlePermissionResult(permissions);
    }

    /**
     * Handle WebView file selection request
     */
    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // If there is a pending callback, cancel it first
        if (uploadMessages != null) {
            // A null value tells the WebView the earlier request was cancelled; the old callback
            // must be answered before being replaced.
            uploadMessages.onReceiveValue(null);
            // Resetting also cancels a timeout left from the earlier request, so it cannot cancel
            // the new one.
            resetUploadState();
        }

        this.uploadMessages = filePathCallback;
        // Stored before checkPermissions, because the chooser may open later from
        // handlePermissionResult and still needs these values.
        this.fileChooserParams = fileChooserParams; // Save parameters for use in createCameraIntent

        if (checkPermissions()) {
            // With permission already held, the chooser opens at once and no timeout is started.
            openFileChooser();
        } else {
            // Cancel the request if no permission result arrives in time
            uploadTimeoutHandler.postDelayed(uploadTimeoutRunnable, UPLOAD_TIMEOUT_MS);
        }

        // Returning true tells the WebView this module owns the request; every path above ends by
        // calling the callback or by starting a timeout that will.
        return true;
    }

    /**
     * Check necessary permissions
     */
    private boolean checkPermissions() {
        // Below API 23 permissions are granted at install time, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only CAMERA decides whether to ask; when it is missing, requestPermissions also asks
            // for the media read permissions of the platform version.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions();
                return false;
            }
        }
        return true;
    }

    /**
     * Create Camera Intent - dynamically choose photo or video capture based on acceptTypes
     */
    @SuppressLint("QueryPermissionsNeeded")
    private Intent createCameraIntent() {
        try {
            // Check if video capture should be enabled based on acceptTypes
            boolean captureVideo = false;
            // Any accept type starting with "video/" switches to video capture; null entries are
            // skipped and a null array means photo capture.
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null) {
                for (String type : acceptTypes) {
                    if (type != null && type.startsWith("video/")) {
                        captureVideo = true;
                        break;
                    }
                }
            }

            Intent cameraIntent;
            if (captureVideo) {
                // Video capture intent
                cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else {
                // Photo capture intent
                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }

            // When no app can handle the capture action, no file is created and null is returned,
            // so the chooser shows only the picker.
            if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
                File photoFile;
                if (captureVideo) {
                    photoFile = createVideoFile();
                } else {
                    photoFile = createImageFile();
                }
                
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared in the manifest, or getUriForFile throws and the catch below returns
                // null.
                cameraPhotoUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".provider", photoFile);
                // The capture app writes into this URI and usually returns no data Intent, which
                // is why handleFileChooserResult falls back to cameraPhotoUri.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                
                // For video capture, set additional parameters
                if (captureVideo) {
                    cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // Higher quality
                    cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60); // 60 seconds limit
                }
                
                return cameraIntent;
            }
        } catch (Exception e) {
            // Any failure, such as a null fileChooserParams or a file that cannot be created, only
            // drops the camera option.
            showToast("Failed to create camera intent");
        }
        return null;
    }

    /**
     * Create image file for photo capture
     */
    private File createImageFile() throws IOException {
        // createTempFile adds random characters after the prefix, so two captures in the same
        // second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Create video file for video capture
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoFileName = "VIDEO_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return File.createTempFile(videoFileName, ".mp4", storageDir);
    }

    /**
     * Open system file selector
     */
    private void openFileChooser() {
        // Clears the permission timeout, since the request now waits on the chooser with no time
        // limit.
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        try {
            Intent cameraIntent = createCameraIntent();

            // Create file selection Intent, support images and videos
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // setType alone would limit the picker to images; EXTRA_MIME_TYPES widens it to images
            // and videos whatever types the page asked for.
            contentSelectionIntent.setType("image/*");
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

            // Create Chooser with Camera as initial Intent
            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Select File");

            if (cameraIntent != null) {
                // EXTRA_INITIAL_INTENTS adds the camera as an extra entry beside the picker apps.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }

            fileChooserLauncher.launch(chooserIntent);

        } catch (Exception e) {
            showToast("Unable to open file selector");
            uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);
            // Release the WebView's pending request
            if (uploadMessages != null) {
                // Without this answer the WebView would keep waiting, and later file inputs would
                // not open.
                uploadMessages.onReceiveValue(null);
            }
            resetUploadState();
        }
    }

    /**
     * Request necessary permissions
     */
    private void requestPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ granular media permissions
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            // Android 6.0-12
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }

        permissionLauncher.launch(permissions);
    }

    /**
     * Handle file selection result from an ActivityResult
     */
    private void handleFileChooserActivityResult(ActivityResult result) {
        // Unpacks the ActivityResult into its result code and data Intent.
        handleFileChooserResult(result.getResultCode(), result.getData());
    }

    /**
     * Handle file selection result
     */
    private void handleFileChooserResult(int resultCode, Intent data) {
        // A result with no pending request, for example after a timeout or reset, is ignored.
        ValueCallback<Uri[]> callback = uploadMessages;
        if (callback == null) {
            return;
        }

        Uri[] results = null;

        // The field is cleared before the callback runs, so a new onShowFileChooser made during
        // delivery does not cancel this one.
        uploadMessages = null;
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        if (resultCode == Activity.RESULT_OK) {
            // An OK result with no data URI and no ClipData comes from the capture app, which
            // wrote to cameraPhotoUri.
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                if (cameraPhotoUri != null) {
                    try {
                        results = new Uri[]{cameraPhotoUri};
                    } catch (Exception e) {
                        showToast("Unable to access camera file");
                    }
                } else {
                    showToast("No file selected");
                }
            } else {
                // From file selector or camera
                if (data.getClipData() != null) {
                    // Multiple selections
                    ClipData clipData = data.getClipData();
                    // A multi-selection returns one array entry per ClipData item; for example,
                    // three picked images give an array of three URIs.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else if (data.getData() != null) {
                    // Single selection
                    results = new Uri[]{data.getData()};
                }
            }
        }

        try {
            // Called exactly once for this request; a null results array, as on RESULT_CANCELED,
            // tells the page nothing was chosen.
            callback.onReceiveValue(results);
        } catch (Exception ignored) {
            // ignored
        }

        // A capture file that the result doesn't use stays empty, so it is removed
        if (cameraPhotoUri != null && (results == null || !Arrays.asList(results).contains(cameraPhotoUri))) {
            // This runs before resetUploadState, which nulls cameraPhotoUri; in the other order
            // the unused capture file would stay behind.
            activity.getContentResolver().delete(cameraPhotoUri, null, null);
        }

        resetUploadState();
    }

    /**
     * Handle permission request result
     */
    private void handlePermissionResult(Map<String, Boolean> permissions) {
        // A result, granted or not, ends the timeout window.
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        boolean allGranted = true;
        // Every requested permission must be granted; an empty map counts as all granted.
        for (Boolean granted : permissions.values()) {
            if (!granted) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            // The request may already have been cancelled by the timeout or a newer request, in
            // which case nothing opens.
            if (uploadMessages != null) {
                openFileChooser();
            }
        } else {
            showToast("Permission denied");
            // Release the WebView's pending request
            if (uploadMessages != null) {
                uploadMessages.onReceiveValue(null);
            }
            resetUploadState();
        }
    }

    private void handleUploadTimeout() {
        // Acts only when a request is still pending; otherwise the timeout was stale.
        if (uploadMessages != null) {
            uploadMessages.onReceiveValue(null);
            resetUploadState();
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private void resetUploadState() {
        // The null checks let this run after cleanup, which nulls the handler and runnable.
        if (uploadTimeoutHandler != null && uploadTimeoutRunnable != null) {
            uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);
        }
        // Nulling only the fields does not answer a pending callback; every caller that cancels a
        // request calls onReceiveValue(null) first.
        uploadMessages = null;
        cameraPhotoUri = null;
        fileChooserParams = null;
    }

    /**
     * Cleanup resources to prevent memory leaks
     */
    public void cleanup() {
        // After this the handler and launchers are null, so the module must not handle another
        // file request.
        resetUploadState();

        if (uploadTimeoutHandler != null) {
            // A null token removes every callback and message queued on this handler, not just the
            // timeout runnable.
            uploadTimeoutHandler.removeCallbacksAndMessages(null);
            uploadTimeoutHandler = null;
        }
        uploadTimeoutRunnable = null;

        fileChooserLauncher = null;
        permissionLauncher = null;
    }
}

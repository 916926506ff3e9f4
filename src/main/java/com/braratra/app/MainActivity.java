/*
 * Hosts the app's single WebView and connects it to Android services. onCreate sets up the splash
 * screen, decodes the base URL, builds the download, upload and image modules, and registers the
 * permission launchers. It then configures the WebView and loads the base URL, or the bundled
 * error page when there is no network. MyWebViewClient decides which navigations stay in the
 * WebView and which go to other apps, and injects a long-press script after each page loads.
 * MyWebChromeClient turns web requests for location, camera and microphone into runtime permission
 * prompts, parking the pending request in activity fields until the launcher result arrives; it
 * also handles fullscreen video and JS dialogs. onDestroy answers pending requests and then
 * releases the handler, the modules and the WebView.
 */
package com.braratra.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Implements the image module's callback so that ImageProcessingModule can ask for storage access
 * through requestStoragePermission; the answer comes back in onStoragePermissionResult.
 */
public class MainActivity extends AppCompatActivity implements ImageProcessingModule.PermissionRequestCallback {

    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private static final String TAG = "MainActivity";

    private DownloadModule downloadModule;

    private ImageProcessingModule imageProcessingModule;

    /**
     * Set together in onShowCustomView and cleared together in onHideCustomView or
     * exitFullscreenSafely; while customView is non-null, a fullscreen view is attached to the
     * decor view and the WebView is hidden.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private FloatingActionButton fab;
    /**
     * Input to SecurityUtils.decryptUrl in onCreate; the decoded result is kept in mBaseUrl.
     */
    private static final String ENCRYPTED_URL = "";
    /**
     * Only dismissSplash sets this, and only from false to true; isSplashPending reports its
     * inverse.
     */
    private boolean isSplashDismissed = false;

    /**
     * These two are set together in onPermissionRequest, and only when Android permissions still
     * have to be asked; clearPermissionState resets both, and handleMultiplePermissionResult
     * ignores a result unless both are set.
     */
    private PermissionRequest mPendingWebPermissionRequest = null;
    private String[] mPendingPermissionResources = null;
    private ActivityResultLauncher mMultipleWebPermissionLauncher = null;

    private FileUploadModule uploadModule;

    private ActivityResultLauncher locationPermissionLauncher;
    private ActivityResultLauncher storagePermissionLauncher;

    /**
     * The delayed splash task and the main-thread handler that runs it; onDestroy removes every
     * pending callback so the task can't run after the activity is gone.
     */
    private Runnable splashTimeoutTask;
    private Handler mainHandler;

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // On API 31 and later the compat SplashScreen is installed; on older releases the app
        // theme is set directly, before super.onCreate, so the window is built with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreen installer = SplashScreen.installSplashScreen(this);
            // Keep the system splash screen until the splash has been dismissed
            installer.setKeepOnScreenCondition(new MainActivityCallback(this, 0));
        } else {
            setTheme(AppResources.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Decoded before anything is loaded, because isOwnSite, loadMainUrl and reloadMainPageFor
        // all read mBaseUrl; when it is empty, no http link counts as the app's own site and the
        // error page is shown instead.
        this.mBaseUrl = SecurityUtils.decryptUrl(ENCRYPTED_URL);

        setContentView(AppResources.layout.activity_main);

        // Creates the WebView/Crashpad and WebView/temp folders under the internal cache dir, plus
        // the external cache dir when one exists.
        createWebViewCacheDirs();

        swipeRefreshLayout = findViewById(AppResources.id.swipeRefreshLayout);
        webView = findViewById(AppResources.id.webView);
        fab = findViewById(AppResources.id.fab);

        // The modules are built before configureWebView, because the download listener, the chrome
        // client and the long-press handler call into them.
        downloadModule = new DownloadModule(this);
        uploadModule = new FileUploadModule(this);

        imageProcessingModule = new ImageProcessingModule(this);
        imageProcessingModule.setPermissionRequestCallback(this);

        // The order matters: the launchers must be registered during onCreate, since androidx
        // refuses registration once the activity is started. The clients and the JS bridge must
        // also be attached before checkNetworkBeforeLoad starts the first load.
        configureSwipeRefresh();
        initPermissionLaunchers();
        configureWebView();
        setupFloatingButton();
        setupBackPressHandler();
        setupSplashTimeout();
        checkNetworkBeforeLoad();
    }

    private void configureSwipeRefresh() {
        // Pull-to-refresh starts off; only updateSwipeRefreshEnabled turns it back on, and only
        // while the page is scrolled to the top.
        swipeRefreshLayout.setEnabled(false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "ObsoleteSdkInt"})
    private void configureWebView() {
        // Draws the WebView on a hardware layer.
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // With NEVER_ALLOW, an HTTPS page can't load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient(this));

        // The download manager can't fetch blob: URLs outside the page, so those are read inside
        // the page by handleBlobDownload. Other URLs go to downloadModule with that URL's cookies
        // and the current page as referer, so the server sees the same session. A null URL is
        // ignored.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url != null && url.startsWith("blob:")) {
                handleBlobDownload(url);
            } else if (url != null) {
                String referer = webView.getUrl();
                String cookie = CookieManager.getInstance().getCookie(url);

                downloadModule.startDownload(url, contentDisposition, mimeType, userAgent, cookie, referer);
            }
        });

        // The bridge name "Android" is what the injected scripts call
        // (window.Android.onImageLongPress, Android.downloadBase64) and what cleanupWebViewSafely
        // removes, so all of these must use the same name.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        webView.setOnLongClickListener(this::handleImageLongPress);
    }

    private void createWebViewCacheDirs() {

        new File(this.getCacheDir(), "").mkdirs();

        // mkdirs returns false when a folder already exists; the results are ignored, so repeated
        // launches are harmless.
        File crashpad = new File(this.getCacheDir(), "WebView/Crashpad");
        crashpad.mkdirs();

        File temp = new File(this.getCacheDir(), "WebView/temp");
        temp.mkdirs();

        // getExternalCacheDir returns null when shared storage is not available, so that case is
        // skipped.
        File externalCache = this.getExternalCacheDir();
        if (externalCache != null) {
            new File(externalCache, "").mkdirs();
        }
    }

    private void initPermissionLaunchers() {
        // Registered in onCreate as androidx requires. The static methods below take the activity
        // as a parameter and forward each result to the matching private handler.
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new MainActivityCallback(this, 0));
        storagePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new MainActivityCallback(this, 1));

        mMultipleWebPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityCallback(this, 2));
    }

    /**
     * The Boolean is unboxed when it is passed to the boolean handler, so a null value would throw
     * a NullPointerException at this call.
     */
    static void onLocationPermissionResult(MainActivity activity, Boolean isGranted) {
        activity.onLocationPermissionResult(isGranted);
    }

    static void onStoragePermissionResult(MainActivity activity, Boolean isGranted) {
        activity.onStoragePermissionResult(isGranted);
    }

    static void handleMultiplePermissionResultFor(MainActivity activity, Map<String, Boolean> permissionsMaps) {
        activity.handleMultiplePermissionResult(permissionsMaps);
    }

    private ActivityResultLauncher getMultiplePermissionLauncher() {
        return mMultipleWebPermissionLauncher;
    }

    /**
     * Acts only when a geolocation prompt is pending. Passing retain=false means WebView doesn't
     * remember the answer, so the page's next request asks again.
     */
    private void onLocationPermissionResult(boolean isGranted) {
        if (mGeoCallback != null) {
            mGeoCallback.invoke(mGeoOrigin, isGranted, false);

            if (!isGranted) {
                showToast(getString(AppResources.string.location_denied));
            }
        }
    }

    /**
     * On a grant, the image module runs the work it queued while waiting. On a denial, the queue
     * is dropped so it can't run later with no permission.
     */
    private void onStoragePermissionResult(boolean isGranted) {
        if (isGranted) {

            if (imageProcessingModule != null) {
                imageProcessingModule.processPendingTasks();
            }
        } else {
            showToast(getString(AppResources.string.storage_denied));

            if (imageProcessingModule != null) {
                imageProcessingModule.clearPendingState();
            }
        }
    }

    /**
     * Maps each pending web resource to its Android permission: video to CAMERA, audio to
     * RECORD_AUDIO. A resource counts only when the map holds true for that permission. Example:
     * resources {video, audio} with map {CAMERA: true, RECORD_AUDIO: false} grants just video. Any
     * other resource type is never granted here.
     */
    private void handleMultiplePermissionResult(Map<String, Boolean> permissionsMaps) {
        if (mPendingWebPermissionRequest == null || mPendingPermissionResources == null) {
            return;
        }

        ArrayList<String> grantedResources = new ArrayList<>();

        for (String resource : mPendingPermissionResources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                Boolean cameraGranted = permissionsMaps.get(Manifest.permission.CAMERA);
                if (cameraGranted != null && cameraGranted) {
                    grantedResources.add(resource);
                }
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                Boolean audioGranted = permissionsMaps.get(Manifest.permission.RECORD_AUDIO);
                if (audioGranted != null && audioGranted) {
                    grantedResources.add(resource);
                }
            }

        }

        // The request is copied to a local before the shared fields are cleared, so the pending
        // slot is already free when the page gets its answer.
        PermissionRequest currentRequest = mPendingWebPermissionRequest;

        clearPermissionState();

        // Grants only the subset that was allowed; when nothing was allowed, the whole request is
        // denied.
        if (!grantedResources.isEmpty()) {
            currentRequest.grant(grantedResources.toArray(new String[0]));
        } else {
            currentRequest.deny();
        }
    }

    private void clearPermissionState() {
        mPendingWebPermissionRequest = null;
        mPendingPermissionResources = null;
    }

    /**
     * Called by ImageProcessingModule through the callback interface; the launcher's result
     * reaches onStoragePermissionResult.
     */
    @Override
    public void requestStoragePermission() {
        storagePermissionLauncher.launch(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * A non-static inner class, so it reads mBaseUrl, findViewById and showToast straight from the
     * activity.
     */
    public class MyWebViewClient extends WebViewClient {

        @SuppressLint({"WebViewClientOnReceivedSslError", "MissingSuperCall"})
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error aborts the load instead of going on, so a page with a bad
            // certificate never shows.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Paired with hideSimpleLoadingOverlay in onPageFinished.
            showSimpleLoadingOverlay();
        }

        /**
         * Adds a contextmenu listener to the page. For an image it passes the src; for a canvas it
         * passes a PNG data URL. When toDataURL throws, as it does for a canvas drawn from another
         * origin, it passes the literal 'canvas_error'. Each value reaches
         * JavaScriptInterface.onImageLongPress.
         */
        private void injectLongPressJS(WebView view) {
            String js =
                    "document.addEventListener('contextmenu', function(e) {" +
                    "   var target = e.target;" +
                    "   if (target.nodeName === 'IMG') {" +
                    "       e.preventDefault();" +
                    "       window.Android.onImageLongPress(target.src);" + 
                    "   }" +
                    " " +
                    "   else if (target.nodeName === 'CANVAS') {" +
                    "       e.preventDefault();" +
                    "       try {" +
                    "           var dataUrl = target.toDataURL('image/png');" +
                    "           window.Android.onImageLongPress(dataUrl);" + 
                    "       } catch (ex) {" +
                    "           console.error('Canvas error:', ex);" +
                    "           window.Android.onImageLongPress('canvas_error');" +
                    "       }" +
                    "   }" +
                    "});";

            view.evaluateJavascript(js, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The script is injected again after every finished load, because each new document
            // starts without the listener.
            hideSimpleLoadingOverlay();
            injectLongPressJS(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload passes every URL to handleUrlLogic, where blob: URLs stay in the
            // WebView; only the String overload below turns a blob: navigation into a download.
            return handleUrlLogic(request.getUrl().toString());
        }

        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // From M on, only main-frame failures switch to the error page, so a failed image or
            // script doesn't replace a page that is working; below M, every reported error does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (request.isForMainFrame()) {
                    showErrorPage();
                }
            } else {
                showErrorPage();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The String overload treats blob: navigations as downloads and returns true, so the
            // WebView doesn't navigate to them.
            if (url.startsWith("blob:")) {
                handleBlobDownload(url);
                return true;
            }

            return handleUrlLogic(url);
        }

        /**
         * The indicator is looked up by id on each call, and a layout without it is tolerated.
         */
        private void showSimpleLoadingOverlay() {
            ProgressBar overlay = findViewById(AppResources.id.loading_indicator);

            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);

            }
        }

        private void hideSimpleLoadingOverlay() {
            ProgressBar overlay = findViewById(AppResources.id.loading_indicator);

            if (overlay != null) {
                overlay.setVisibility(View.GONE);

            }
        }

        /**
         * A return of true stops the WebView from loading. Invalid URLs are dropped, internal ones
         * return false so the WebView loads them, and every other URL is handed to another app.
         * Example: a tel: link is neither invalid nor internal, so it goes to handleCustomURL.
         */
        private boolean handleUrlLogic(String url) {
            if (isInvalidUrl(url)) {
                return true;
            }

            if (shouldHandleInternally(url)) {
                return false;
            }

            handleCustomURL(url);
            return true;
        }
        /**
         * A null or empty URL counts as invalid. The check is case-insensitive:
         * "JavaScript:Fetch(...)" becomes lowercase and is blocked. Other javascript: URLs pass
         * here and then stay internal.
         */
        private boolean isInvalidUrl(String url) {
            if (url != null && !url.isEmpty()) {
                String lowerUrl = url.toLowerCase();
                return lowerUrl.startsWith("javascript:fetch") ||
                       lowerUrl.startsWith("javascript:document.location");
            }
            return true;
        }

        // Web pages stay inside only on the app's own site, the one the Android bridge is for;
        // other sites open in another app.
        private boolean shouldHandleInternally(String url) {
            // Only http and https URLs are checked against the site's host; data:, blob: and
            // javascript: URLs always stay in the WebView.
            return ((url.startsWith("http://") || url.startsWith("https://")) && isOwnSite(url)) ||
                   url.startsWith("data:") ||
                   url.startsWith("blob:") ||
                   url.startsWith("javascript:");
        }

        private boolean isOwnSite(String url) {
            String host = Uri.parse(url).getHost();
            String baseHost = TextUtils.isEmpty(mBaseUrl) ? null : Uri.parse(mBaseUrl).getHost();
            if (host == null || baseHost == null) {
                return false;
            }
            host = host.toLowerCase();
            baseHost = baseHost.toLowerCase().replaceFirst("^www\\.", "");
            return host.equals(baseHost) || host.endsWith("." + baseHost);
        }

        /**
         * Builds a browsable VIEW intent. Clearing the component and selector leaves resolution to
         * the URI and category alone, and NEW_TASK opens the target in its own task. Each failure
         * type is caught and shown as a toast, so a link that can't be opened leaves the WebView
         * running.
         */
        private void handleCustomURL(String url) {
            try {
                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                showToast("No app found to open this");
            } catch (SecurityException e) {
                showToast("Permission denied for opening this link");
            } catch (Exception e) {
                showToast("Unable to open link");
            }
        }

    }

    /**
     * Static and holding only a WeakReference, so the WebView's bridge object doesn't keep a
     * destroyed activity alive. Bridge methods are called off the main thread, which is why UI
     * work is posted with runOnUiThread, and each method returns early once the activity is gone.
     */
    @SuppressLint("JavascriptInterface")
    public static class JavaScriptInterface {
        private final WeakReference<MainActivity> activityRef;

        public JavaScriptInterface(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Receives either a data URL or an "error:..." string from the handleBlobDownload script;
         * saveBase64DownloadFor below is the static hand-off to downloadModule.
         */
        @JavascriptInterface
        public void downloadBase64(String base64Data) {
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (activity.downloadModule != null) {
                activity.runOnUiThread(new ForwardingRunnable(activity, base64Data, 1));
            }
        }

        static void saveBase64DownloadFor(MainActivity activity, String base64Data) {
            activity.downloadModule.handleBase64Download(base64Data);
        }

        /**
         * Receives an image src, a canvas data URL or 'canvas_error' from the injected script;
         * unlike handleImageLongPress, this path doesn't set a pending referer.
         */
        @JavascriptInterface
        public void onImageLongPress(String resourceUrl) {
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (activity.imageProcessingModule != null) {
                activity.imageProcessingModule.showImageOptions(resourceUrl);
            }
        }

        /**
         * Posts an ActivityRunnable with code 2 to the UI thread; reloadMainPageFor below holds
         * the reload logic.
         */
        @JavascriptInterface
        public void retryLoad() {
            MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            activity.runOnUiThread(new ActivityRunnable(activity, 2));
        }

        /**
         * Same choice as loadMainUrl: the base URL, or the bundled error page when there is none.
         */
        static void reloadMainPageFor(MainActivity activity) {
            if (!TextUtils.isEmpty(activity.mBaseUrl)) {
                activity.webView.loadUrl(activity.mBaseUrl);
            } else {
                activity.webView.loadUrl("file:///android_asset/error_page.html");
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean handleImageLongPress(View v) {
        WebView.HitTestResult result = webView.getHitTestResult();

        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
            result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            String imageUrl = result.getExtra();

            String currentUrl = webView.getUrl();

            if (currentUrl != null && currentUrl.startsWith("file://")) {
                imageProcessingModule.setPendingReferer(null);
            } else {
                imageProcessingModule.setPendingReferer(currentUrl);
            }

            imageProcessingModule.showImageOptions(imageUrl);
            return true;
        }
        return false;
    }

    /**
     * Stored when location access must first be asked, and read by onLocationPermissionResult once
     * the launcher answers.
     */
    private GeolocationPermissions.Callback mGeoCallback;
    private String mGeoOrigin;

    public class MyWebChromeClient extends WebChromeClient {

        private final WeakReference<MainActivity> activityReference;

        public MyWebChromeClient(MainActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {

            // If the permission is already held, the page gets its answer at once; otherwise the
            // callback and origin are stored and the system prompt is launched.
            if (ContextCompat.checkSelfPermission(
                    MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                mGeoCallback = callback;
                mGeoOrigin = origin;

                locationPermissionLauncher.launch(
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {

            // The first pass denies requests that ask for neither camera nor microphone. The
            // second pass splits resources into those already allowed and the Android permissions
            // still needed. Example: {video, audio} with only CAMERA held gives resourcesToGrant
            // [video] and needed [RECORD_AUDIO]. The contains check stops a repeated resource from
            // listing a permission twice.
            String[] requestedResources = request.getResources();
            boolean needsPermissionCheck = false;

            for (String resource : requestedResources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ||
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    needsPermissionCheck = true;
                    break;
                }
            }

            if (!needsPermissionCheck) {

                request.deny();
                return;
            }

            ArrayList<String> resourcesToGrant = new ArrayList<>();
            ArrayList<String> androidPermissionsNeeded = new ArrayList<>();

            for (String resource : requestedResources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        resourcesToGrant.add(resource);
                    } else {
                        if (!androidPermissionsNeeded.contains(Manifest.permission.CAMERA)) {
                            androidPermissionsNeeded.add(Manifest.permission.CAMERA);
                        }
                    }
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        resourcesToGrant.add(resource);
                    } else {
                        if (!androidPermissionsNeeded.contains(Manifest.permission.RECORD_AUDIO)) {
                            androidPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                        }
                    }
                }
            }

            // With nothing left to ask, the request is answered now with whatever is already held.
            if (androidPermissionsNeeded.isEmpty()) {
                if (!resourcesToGrant.isEmpty()) {
                    String[] grantedResources = resourcesToGrant.toArray(new String[0]);
                    request.grant(grantedResources);
                } else {

                    request.deny();
                }
                return;
            }

            // Stored before launching, so handleMultiplePermissionResult can find the request when
            // the result arrives.
            mPendingWebPermissionRequest = request;
            mPendingPermissionResources = requestedResources;

            // A finishing activity can't show the prompt, so the request is denied and cleared
            // rather than left waiting.
            if (isFinishing() || isDestroyed()) {

                request.deny();
                clearPermissionState();
                return;
            }

            ActivityResultLauncher permissionLauncher = getMultiplePermissionLauncher();
            if (permissionLauncher != null) {
                // If launching throws, the request is denied and the pending state cleared, so the
                // page still gets an answer.
                try {
                    String[] permissionsArray = androidPermissionsNeeded.toArray(new String[0]);

                    permissionLauncher.launch(permissionsArray);
                } catch (Exception e) {

                    request.deny();
                    clearPermissionState();
                }
            } else {
                request.deny();
                clearPermissionState();
            }
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            // The return value tells the WebView whether filePathCallback will be called.
            return uploadModule.onShowFileChooser(filePathCallback, fileChooserParams);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The window goes fullscreen before the duplicate check below, so a second show still
            // leaves the flags set.
            MainActivity activity = activityReference.get();

            if (activity != null) {
                activity.isFullscreen = true;
                activity.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                        LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            // Only one custom view is shown at a time; a second one is refused by telling its
            // callback it is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;

            ((FrameLayout) getWindow().getDecorView())
                    .addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            webView.setVisibility(View.GONE);
            // The view is attached to the decor view at full size and the WebView is hidden, then
            // orientation is chosen for video.
            checkVideoFullscreen(activity, view);
        }

        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void onHideCustomView() {
            // Restores the window: from M on, the light status bar flag (dark icons); before M,
            // plain visible UI. It also restores the theme's status bar color and unlocks
            // orientation.
            MainActivity activity = activityReference.get();

            if (activity != null) {
                activity.isFullscreen = false;
                activity.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
                int flags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags = View.SYSTEM_UI_FLAG_VISIBLE;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
                TypedValue typedValue = new TypedValue();
                activity.getTheme().resolveAttribute(android.R.attr.statusBarColor, typedValue, true);
                activity.getWindow().setStatusBarColor(typedValue.data);

                activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            // With no custom view showing, only the window state above is restored.
            if (customView == null)
                return;
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true tells the WebView the app will settle the result; alert and confirm
            // go through the same dialog with no prompt consumer.
            showSecureDialog(
                getString(AppResources.string.hint), 
                message, 
                null,
                result, 
                null
            );
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            showSecureDialog(
                getString(AppResources.string.pconfirm), 
                message, 
                null,
                result, 
                null
            );
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The prompt passes result::confirm as its consumer, so the text typed in the dialog
            // becomes the prompt's return value.
            showSecureDialog(
                getString(AppResources.string.input_hint), 
                message, 
                defaultValue,
                result, 
                result::confirm
            );
            return true;
        }

        private void showSecureDialog(String title, String message, String defaultValue,
                                 JsResult result, Consumer<String> onPrompt) {
            // If the activity is gone, the result is cancelled at once so the page's script isn't
            // left blocked. Text is then cut to 50, 500 and 100 characters for title, message and
            // default value.
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                safeCancelResult(result);
                return;
            }

            String safeTitle = safeText(title, 50);
            String safeMsg = safeText(message, 500);
            String safeDefault = safeText(defaultValue, 100);

            activity.runOnUiThread(new DeferredCallRunnable(this, activity, safeTitle, onPrompt, safeMsg, safeDefault, result));
        }

        /**
         * Runs on the UI thread. The dialog can't be cancelled by touch, the title falls back to
         * the hint string, and an input field is added only for prompts.
         */
        static void showSecureDialogOnUi(MyWebChromeClient client, MainActivity activity, String safeTitle,
                                         Consumer<String> onPrompt, String safeMsg, String safeDefault, JsResult result) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(TextUtils.isEmpty(safeTitle) ? activity.getString(AppResources.string.hint) : safeTitle);

            EditText editText = null;
            builder.setMessage(safeMsg);
            if (onPrompt != null) {
                editText = new EditText(activity);
                if (editText != null) {
                    editText.setText(safeDefault);
                    builder.setView(editText);
                }
            }

            EditText finalEditText = editText;
            builder.setPositiveButton(activity.getString(AppResources.string.confirm), (d, w) -> {
                // Settled here: the dismiss that follows must not cancel it
                ((Dialog) d).setOnDismissListener(null);
                if (onPrompt != null) {
                    client.safeAccept(onPrompt, finalEditText.getText().toString());
                } else {
                    client.safeConfirm(result); 
                }
            });

            // Cancel and dismiss both cancel the result. The cancel click and the confirm click
            // first remove the dismiss listener, so each dialog settles its result once.
            if (result != null) {
                builder.setNegativeButton(activity.getString(AppResources.string.cancel), new DialogClickListener(client, 0, result));
                builder.setOnDismissListener(new DialogDismissListener(client, result));
            }

            builder.create().show();
        }

        /**
         * The click removes the dismiss listener before cancelling, so the dismiss that follows
         * can't cancel a second time.
         */
        static void cancelSecureDialogOnClick(MyWebChromeClient client, JsResult result, DialogInterface dialog, int id) {
            ((Dialog) dialog).setOnDismissListener(null);
            client.safeCancel(result);
        }

        static void cancelSecureDialogOnDismiss(MyWebChromeClient client, JsResult result, DialogInterface dialog) {
            client.safeCancel(result);
        }

        /**
         * Null becomes empty. Carriage returns are removed, the text is trimmed and then cut to
         * maxLength. Example: "  hi\r\n " becomes "hi", and a 620-character message keeps its
         * first 500 characters.
         */
        private String safeText(String input, int maxLength) {
            if (input == null) return "";
            String cleaned = input.replace("", "").replace("\r", "").trim();
            return cleaned.substring(0, Math.min(cleaned.length(), maxLength));
        }

        @SuppressLint("ObsoleteSdkInt")
        private void safeAccept(Consumer<String> consumer, String value) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { 
                    consumer.accept(value);
                }
            } catch (Exception ignored) {

            }
        }

        /**
         * Exceptions from settling a JsResult are swallowed so a dialog button never crashes the
         * activity; safeCancelResult also accepts null.
         */
        private void safeConfirm(JsResult result) {
            try {
                result.confirm();
            } catch (Exception ignored) {

            }
        }
        private void safeCancelResult(JsResult result) {
            if (result != null) {
                try {
                    result.cancel();
                } catch (Exception ignored) {

                }
            }
        }

        private void safeCancel(JsResult result) {
            try {
                result.cancel();
            } catch (Exception ignored) {

            }
        }

        /**
         * Resets orientation first. If the view tree holds a video surface, landscape is set at
         * once; otherwise the page is asked whether it has a video element, and only the string
         * "true" posts ActivityRunnable code 0 to the UI thread.
         */
        private void checkVideoFullscreen(MainActivity activity, View view) {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (isVideoView(view)) {
                setLandscapeOrientation(activity);
                return;
            }

            activity.webView.evaluateJavascript(
                    "!!document.querySelector('video');",
                    value -> {
                        if ("true".equals(value)) {
                            activity.runOnUiThread(new ActivityRunnable(activity, 0));
                        }
                    });
        }

        static void setLandscapeOrientation(MainActivity activity) {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Looks through the view tree for a video surface
        private boolean isVideoView(View view) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    // Matches on a class-name substring at any depth; the root view passed in is
                    // not tested itself.
                    if (child.getClass().getName().contains("VideoSurface")) {
                        return true;
                    }
                    if (child instanceof ViewGroup && isVideoView(child)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }

    /**
     * Set and cleared by the chrome client's custom-view callbacks; onDestroy calls
     * exitFullscreenSafely only while it is true.
     */
    private boolean isFullscreen = false;

    private String mBaseUrl;

    private void loadMainUrl() {
        if (!TextUtils.isEmpty(mBaseUrl)) {
            webView.loadUrl(mBaseUrl);
        } else {
            webView.loadUrl("file:///android_asset/error_page.html");
        }
    }

    /**
     * Connectivity is checked only before this first load; later loads rely on onReceivedError to
     * show the error page.
     */
    private void checkNetworkBeforeLoad() {
        if (isNetworkAvailable()) {
            loadMainUrl();
        } else {
            showErrorPage();
        }
    }

    /**
     * From M on, the active network must report the INTERNET capability, which doesn't prove it is
     * reachable; older releases ask NetworkInfo for connected or connecting. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
    }

    private void showErrorPage() {

        webView.loadUrl("file:///android_asset/error_page.html");
    }

    /**
     * Posts ActivityRunnable code 1 on the main looper 2000 ms after onCreate; onDestroy removes
     * every callback on this handler.
     */
    private void setupSplashTimeout() {
        mainHandler = new Handler(Looper.getMainLooper());
        splashTimeoutTask = new ActivityRunnable(this, 1);
        mainHandler.postDelayed(splashTimeoutTask, 2000);
    }

    static boolean isSplashPending(MainActivity activity) {
        return !activity.isSplashDismissed;
    }

    /**
     * Works only once; a second call returns early, so both the timeout and any other path can
     * call it.
     */
    static void dismissSplash(MainActivity activity) {

        if (activity.isSplashDismissed) {
            return;
        }

        activity.isSplashDismissed = true;
    }

    private void setupBackPressHandler() {
        // Goes back through WebView history first and offers to exit only at the start of history.
        // Registering with the activity as lifecycle owner removes the callback when the activity
        // is destroyed.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    showExitConfirmation();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(AppResources.string.exit_app));
        builder.setMessage(getString(AppResources.string.exit_confirmation));
        // The negative button has no listener, so it just closes the dialog.
        builder.setPositiveButton(getString(AppResources.string.confirm), new DialogItemClickListener(1, this));
        builder.setNegativeButton(getString(AppResources.string.cancel), null);
        builder.create().show();
    }

    static void onExitConfirmed(MainActivity activity, DialogInterface dialogInterface, int i) {
        // finishAndRemoveTask also removes the task from the recent apps list.
        activity.finishAndRemoveTask();
    }

    private void setupFloatingButton() {

        // The module is created and set up here and not kept in a field.
        new FloatingButtonModule(this, fab, webView).setupFloatingButton();

    }

    private void reloadWebView() {
        if (webView != null) {
            webView.reload();
        }
    }

    private void updateSwipeRefreshEnabled() {
        if (webView != null) {
            // Pull-to-refresh is enabled only when the page is at scroll position 0, so a downward
            // drag inside the page scrolls it instead of refreshing.
            swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Reads the blob in the page and hands it back as a data URL through the JS bridge
    private void handleBlobDownload(String blobUrl) {
        // JSONObject.quote turns the URL into a valid JS string literal, so quotes or backslashes
        // in it can't break the script. Both a fetch failure and a synchronous throw report
        // "error:" plus the message through the same bridge method.
        String blobDownloadScript = "(function(blobUrl) {" +
                "  try {" +
                "    fetch(blobUrl)" +
                "      .then(response => response.blob())" +
                "      .then(blob => {" +
                "        const reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "          Android.downloadBase64(reader.result);" +
                "        };" +
                "        reader.readAsDataURL(blob);" +
                "      })" +
                "      .catch(error => {" +
                "        console.error('Download failed:', error);" +
                "        Android.downloadBase64('error:' + error.message);" +
                "      });" +
                "  } catch(e) {" +
                "    console.error('Blob error:', e);" +
                "    Android.downloadBase64('error:' + e.message);" +
                "  }" +
                "})(" + JSONObject.quote(blobUrl) + ")";

        // evaluateJavascript must run on the UI thread, so the script is posted there;
        // evaluateBlobScriptFor below makes the call.
        runOnUiThread(new ForwardingRunnable(this, blobDownloadScript, 0));
    }

    static void evaluateBlobScriptFor(MainActivity activity, String script) {
        activity.webView.evaluateJavascript(script, null);
    }

    @Override
    public void onDestroy() {
        // Order matters: the pending web request is denied first so the page isn't left waiting,
        // and handler callbacks are removed before teardown so the splash task can't touch a dead
        // activity. The modules go next and the WebView last. Exceptions are swallowed, and
        // super.onDestroy runs in finally on every path.
        try {

            if (mPendingWebPermissionRequest != null) {
                mPendingWebPermissionRequest.deny();
            }

            clearPermissionState();

            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
                splashTimeoutTask = null;
                mainHandler = null;
            }

            if (imageProcessingModule != null) {
                imageProcessingModule.clearPendingState();
                imageProcessingModule = null;
            }

            if (isFullscreen) {
                exitFullscreenSafely();
            }

            if (downloadModule != null) {
                downloadModule.cleanup();
                downloadModule = null;
            }

            if (uploadModule != null) {
                uploadModule.cleanup();
                uploadModule = null;
            }

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setOnRefreshListener(null);
                swipeRefreshLayout = null;
            }

            cleanupWebViewSafely();

            mGeoCallback = null;
            fab = null;

        } catch (Exception e) {
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Stops loading, clears history and cache, and swaps in plain clients so later callbacks no
     * longer reach this activity. It then removes the "Android" bridge, loads about:blank and
     * detaches the view before destroy. If any step throws, destroy is still attempted.
     */
    private void cleanupWebViewSafely() {
        if (webView == null) {
            return;
        }

        try {

            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.setWebViewClient(new WebViewClient()); 
            webView.setWebChromeClient(new WebChromeClient()); 
            webView.removeJavascriptInterface("Android"); 
            webView.loadUrl("about:blank");
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;

        } catch (Exception e) {
            if (webView != null) {
                try {
                    webView.destroy();
                } catch (Exception destroyException) {
                }
                webView = null;
            }
        }
    }

    /**
     * Removes the custom view, notifies its callback and clears FLAG_FULLSCREEN, but unlike
     * onHideCustomView it leaves system UI flags, status bar color and orientation alone.
     */
    private void exitFullscreenSafely() {
        try {
            if (customView != null) {
                ((FrameLayout) getWindow().getDecorView()).removeView(customView);
                customView = null;
            }

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }

            getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
            isFullscreen = false;

            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the activity's pause and resume on to the WebView so it pauses and resumes its
        // own processing together with the activity.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Returns null until onCreate has decoded the URL.
     */
    public String getBaseUrl() {
        return this.mBaseUrl;
    }

}

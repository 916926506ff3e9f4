package com.braratra.app;

import android.webkit.JsResult;

import java.util.function.Consumer;

public final class DeferredCallRunnable implements Runnable {

    public final Object receiver;

    public final Object activity;

    public final String url;

    public final Object callback;

    public final String userAgent;

    public final String contentDisposition;

    public final Object result;

    // 0 for the chrome client call, 1 for the download call.
    public final int type;

    /**
     * This constructor fixes type at 0, and run() then casts activity to MainActivity, callback to
     * Consumer and result to JsResult. The dialog's title, message and default value are kept in
     * url, userAgent and contentDisposition.
     */
    public DeferredCallRunnable(final MainActivity.MyWebChromeClient receiver, final MainActivity activity,
                         final String title,
                         final Consumer onPrompt, final String message,
                         final String defaultValue,
                         final JsResult result) {
        this.type = 0;
        this.receiver = receiver;
        this.activity = activity;
        this.url = title;
        this.callback = onPrompt;
        this.userAgent = message;
        this.contentDisposition = defaultValue;
        this.result = result;
    }

    /**
     * The download call reuses the chrome-client fields: activity holds the mimetype, callback the
     * cookie and result the referer, and run() casts them back to String.
     */
    public DeferredCallRunnable(final DownloadModule receiver,
                         final String url, final String userAgent,
                         final String contentDisposition, final String mimetype,
                         final String cookie, final String referer) {
        this.type = 1;
        this.receiver = receiver;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.activity = mimetype;
        this.callback = cookie;
        this.result = referer;
    }

    @Override
    public final void run() {
        // Type is set only by the constructors, so each cast below matches what the chosen
        // constructor stored.
        switch (type) {
            case 1:
                DownloadModule.runDownload((DownloadModule) receiver, url, userAgent, contentDisposition,
                        (String) activity, (String) callback, (String) result);
                break;
            default:
                MainActivity.MyWebChromeClient.showSecureDialogOnUi((MainActivity.MyWebChromeClient) receiver,
                        (MainActivity) activity,
                        url, (Consumer) callback, userAgent, contentDisposition,
                        (JsResult) result);
        }
    }
}

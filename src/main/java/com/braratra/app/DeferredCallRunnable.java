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
     * Consumer and result to JsResult.
     */
    public DeferredCallRunnable(final MainActivity.MyWebChromeClient receiver, final MainActivity activity,
                         final String url,
                         final Consumer callback, final String userAgent,
                         final String contentDisposition,
                         final JsResult result) {
        this.type = 0;
        this.receiver = receiver;
        this.activity = activity;
        this.url = url;
        this.callback = callback;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.result = result;
    }

    /**
     * The download call reuses the chrome-client fields: activity holds the mimetype, callback the
     * key and result the name, and run() casts them back to String.
     */
    public DeferredCallRunnable(final DownloadModule receiver,
                         final String url, final String userAgent,
                         final String contentDisposition, final String mimetype,
                         final String key, final String name) {
        this.type = 1;
        this.receiver = receiver;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.activity = mimetype;
        this.callback = key;
        this.result = name;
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

/*
 * Defers one call that takes a single String, chosen by type: blob script evaluation or base64
 * download saving on a MainActivity, or a toast through a DownloadModule.
 */
package com.braratra.app;

public final class ForwardingRunnable implements Runnable {

    public final Object target;

    // Selects which call run() makes.
    public final int type;

    public final String argument;

    public ForwardingRunnable(final Object target, final String argument, final int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                MainActivity.evaluateBlobScriptFor((MainActivity) target, argument);
                break;
            case 1:
                MainActivity.JavaScriptInterface.saveBase64DownloadFor((MainActivity) target, argument);
                break;
            // Every type other than 0 or 1, negative included, lands here and needs a
            // DownloadModule target.
            default:
                DownloadModule.displayToast((DownloadModule) target, argument);
        }
    }
}

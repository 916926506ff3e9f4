/*
 * Forwards a dialog's dismissal to the chrome client's static cancel handler, passing along the
 * client and JsResult captured at construction.
 */
package com.braratra.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity.MyWebChromeClient client;

    /**
     * Handed unchanged to the cancel handler each time this dialog is dismissed.
     */
    public final JsResult result;

    public DialogDismissListener(final MainActivity.MyWebChromeClient client,
                          final JsResult result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        MainActivity.MyWebChromeClient.cancelSecureDialogOnDismiss(client, result, dialog);
    }
}

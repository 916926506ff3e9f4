/*
 * Routes a dialog button click to one of two handlers picked by type, casting the untyped target
 * and argument to what that handler needs.
 */
package com.braratra.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final Object target;

    public final Object argument;

    // Selects which handler onClick() calls.
    public final int type;

    public DialogClickListener(final Object target, final int type,
                        final Object argument) {
        this.target = target;
        this.type = type;
        this.argument = argument;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Any nonzero type, negative included, copies through an ImageProcessingModule with a
        // String argument; only 0 cancels a secure dialog with a JsResult.
        if (type != 0) {
            ((ImageProcessingModule) target).runCopyToClipboard((String) argument,
                    dialog, id);
        } else {
            MainActivity.MyWebChromeClient.cancelSecureDialogOnClick((MainActivity.MyWebChromeClient) target,
                    (JsResult) argument, dialog, id);
        }
    }
}

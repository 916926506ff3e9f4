/*
 * Forwards a dialog button click, with the stored FloatingButtonModule, to one of four static
 * confirmation handlers chosen by kind: 0 quick clean, 1 deep-clean warning, 2 exit, and any other
 * value deep clean.
 */
package com.braratra.app;

import android.content.DialogInterface;

public final class FloatingButtonDialogListener implements DialogInterface.OnClickListener {
    /**
     * Fixed per instance; the dialog and which arguments reach the handler unchanged.
     */
    public final int kind;
    public final FloatingButtonModule module;

    public FloatingButtonDialogListener(FloatingButtonModule module, int kind) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                FloatingButtonModule.onQuickCleanConfirmed(module, dialog, which);
                return;
            case 1:
                FloatingButtonModule.onDeepCleanWarningConfirmed(module, dialog, which);
                return;
            case 2:
                FloatingButtonModule.onExitConfirmed(module, dialog, which);
                return;
            // Catches every kind above 2, not only 3.
            default:
                FloatingButtonModule.onDeepCleanConfirmed(module, dialog, which);
                return;
        }
    }
}

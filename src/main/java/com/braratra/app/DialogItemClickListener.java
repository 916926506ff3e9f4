/*
 * Routes a dialog click by kind: 0 runs the Runnable paired with the tapped item of an
 * image-option list, and any other kind hands the click to MainActivity's exit-confirmation
 * handler.
 */
package com.braratra.app;

import android.content.DialogInterface;
import android.util.Pair;

import java.util.ArrayList;

public final class DialogItemClickListener implements DialogInterface.OnClickListener {
    /**
     * target has to match kind, a label/Runnable pair list for 0 and a MainActivity otherwise, or
     * the cast in onClick throws ClassCastException.
     */
    public final int kind;       // 0=image option item, otherwise MainActivity exit confirmation
    public final Object target;  // The image option list or MainActivity

    public DialogItemClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                @SuppressWarnings("unchecked")
                ArrayList<Pair<String, Runnable>> items = (ArrayList<Pair<String, Runnable>>) target;
                ImageProcessingModule.runListItemAction(items, dialog, which);
                return;
            default:
                MainActivity.onExitConfirmed((MainActivity) target, dialog, which);
                return;
        }
    }
}

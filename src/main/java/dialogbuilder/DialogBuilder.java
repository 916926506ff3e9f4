package dialogbuilder;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import dialogparams.DialogParams;

/**
 * Builds an AlertDialog from the params that the caller fills in.
 */
public class DialogBuilder {
    public final DialogParams params = new DialogParams();
    private final Context context;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setView(params.view)
                .setCancelable(params.cancelable)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .setNeutralButton(params.neutralButtonText, params.neutralButtonListener)
                .setOnDismissListener(params.onDismissListener)
                .create();
    }
}

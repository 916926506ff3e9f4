package dialogparams;

import android.content.DialogInterface;
import android.view.View;

/**
 * What a DialogBuilder's dialog shows: each caller sets the fields it needs.
 */
public class DialogParams {
    public CharSequence title;
    public CharSequence message;
    public View view;
    public boolean cancelable = true;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    public CharSequence neutralButtonText;
    public DialogInterface.OnClickListener neutralButtonListener;
    public DialogInterface.OnDismissListener onDismissListener;
}

package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/** The title, message and buttons of a dialog being built (AlertController.AlertParams). */
public final class AlertDialogParams {

    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;

    public AlertDialogParams(Context context) {
        this.context = context;
    }
}

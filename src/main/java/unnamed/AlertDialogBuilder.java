package unnamed;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** AlertDialog.Builder, whose parameters are set as fields. */
public final class AlertDialogBuilder {

    public final Object params;

    public AlertDialogBuilder(Context context) {
        params = new AlertDialogParams(context);
    }

    public AlertDialog show() {
        AlertDialogParams p = (AlertDialogParams) params;
        return new AlertDialog.Builder(p.context)
                .setTitle(p.title)
                .setMessage(p.message)
                .setPositiveButton(p.positiveText, p.positiveListener)
                .setNegativeButton(p.negativeText, null)
                .show();
    }
}

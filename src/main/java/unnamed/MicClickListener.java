/*
 * Routes the microphone screen's two button clicks by the kind fixed at construction: one starts
 * the activity's permission launcher for audio recording, the other hands off to the activity to
 * save the choice and close.
 */
package unnamed;

import android.view.View;

import ru.welleria.app.ui.permissions.ChildMicrophonePermissionActivity;

/** The microphone screen's buttons: 0 asks for the microphone, 1 skips. */
public final class MicClickListener implements View.OnClickListener {

    private final ChildMicrophonePermissionActivity activity;
    private final int kind;

    public MicClickListener(ChildMicrophonePermissionActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                break;
            case 1:
                activity.saveChoiceAndFinish();
                break;
            default:
                // A kind outside 0 and 1 throws on click instead of being ignored.
                throw new IllegalStateException("click " + kind);
        }
    }
}

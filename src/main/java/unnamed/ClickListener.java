/*
 * Sends a click on the camera permission screen to one of two actions, chosen by the kind fixed at
 * construction.
 */
package unnamed;

import android.view.View;

import ru.welleria.app.ui.permissions.ChildCameraPermissionActivity;

/** The camera screen's buttons: 0 asks for the camera, 1 skips. */
public final class ClickListener implements View.OnClickListener {

    private final ChildCameraPermissionActivity activity;
    private final int kind;

    public ClickListener(ChildCameraPermissionActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                // The answer comes back through the callback that this launcher was registered
                // with in the activity.
                activity.permissionLauncher.launch("android.permission.CAMERA");
                break;
            case 1:
                activity.saveChoiceAndFinish();
                break;
            default:
                // An unknown kind is caught only when the button is pressed, not when the listener
                // is made.
                throw new IllegalStateException("click " + kind);
        }
    }
}

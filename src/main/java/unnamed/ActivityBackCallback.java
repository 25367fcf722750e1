/*
 * Sends a back press to the screen it was made for, chosen by the kind number stored with the
 * activity. The callback is created enabled, so once registered it takes back presses in place of
 * the default behaviour.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;

import ru.welleria.app.ui.permissions.ChildCameraPermissionActivity;
import ru.welleria.app.ui.permissions.ChildLocationPermissionActivity;
import ru.welleria.app.ui.permissions.ChildMicrophonePermissionActivity;
import ru.welleria.app.ui.setup.DeviceOwnerInfoActivity;

/**
 * Back on the permission screens (0 camera, 1 location, 2 microphone) is the same as skip; on the
 * device-owner screen (3) it leaves the screen.
 */
public final class ActivityBackCallback extends OnBackPressedCallback {

    private final Object activity;
    private final int kind;

    public ActivityBackCallback(Object activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 0:
                ((ChildCameraPermissionActivity) activity).saveChoiceAndFinish();
                break;
            case 1:
                ((ChildLocationPermissionActivity) activity).saveChoiceAndFinish();
                break;
            case 2:
                ((ChildMicrophonePermissionActivity) activity).saveChoiceAndFinish();
                break;
            case 3:
                ((DeviceOwnerInfoActivity) activity).finish();
                break;
            default:
                // Any other kind fails only on the first back press, not when the callback is
                // built, so a wrong number shows up at that point.
                throw new IllegalStateException("back " + kind);
        }
    }
}

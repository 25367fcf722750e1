/*
 * Handles a click for one of two screens, chosen by the kind number stored with the activity. The
 * activity must be of the type that its kind casts to, or the click throws a ClassCastException.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import ru.welleria.app.ui.permissions.ChildLocationPermissionActivity;
import ru.welleria.app.ui.setup.DeviceOwnerInfoActivity;
import ru.welleria.app.ui.setup.E2ESetupActivity;

/** Buttons of two screens: 0 skips the location step, 4 goes on from the E2E setup to the device-owner steps. */
public final class ActivityClickListener implements View.OnClickListener {

    private final Object activity;
    private final int kind;

    public ActivityClickListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((ChildLocationPermissionActivity) activity).saveChoiceAndFinish();
                break;
            case 4: {
                E2ESetupActivity setup = (E2ESetupActivity) activity;
                E2ESetupActivity.logClick("deviceOwner");
                setup.startActivity(new Intent(setup, DeviceOwnerInfoActivity.class).putExtra("from_setup", true));
                // Finishing after starting the next screen takes setup off the back stack, so
                // pressing back on the device-owner screen does not return here.
                setup.finish();
                break;
            }
            default:
                throw new IllegalStateException("click " + kind);
        }
    }
}

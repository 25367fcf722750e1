package unnamed;

import android.view.View;

import ru.welleria.app.ui.setup.DeviceOwnerInfoActivity;

/** The device-owner screen's button; onContinueClicked reads the from_setup mode itself. */
public final class AppRouteListener implements View.OnClickListener {

    private final DeviceOwnerInfoActivity activity;

    public AppRouteListener(boolean fromSetup, DeviceOwnerInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onContinueClicked();
    }
}

package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.welleria.app.ui.permissions.ChildLocationPermissionActivity;

/** The location screen's continue button: asks for what is still missing, location and/or nearby Wi-Fi. */
public final class LocationContinueListener implements View.OnClickListener {

    private final boolean locationShown;
    private final boolean nearbyShown;
    private final ChildLocationPermissionActivity activity;

    public LocationContinueListener(boolean locationShown, boolean nearbyShown, ChildLocationPermissionActivity activity) {
        this.locationShown = locationShown;
        this.nearbyShown = nearbyShown;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        List<String> permissions = new ArrayList<>();
        if (locationShown) {
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
            permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        }
        // Only set on API 33 and up, where the permission exists.
        if (nearbyShown) {
            permissions.add("android.permission.NEARBY_WIFI_DEVICES");
        }
        activity.permissionLauncher.launch(permissions.toArray(new String[0]));
    }
}

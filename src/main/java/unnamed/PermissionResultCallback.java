/*
 * Receives the system's permission answers for three child permission screens and acts by the kind
 * fixed at construction. Camera and microphone get a single Boolean answer; location gets a map of
 * permission to grant. On a grant it sets the matching SecureStore flag and finishes the activity;
 * camera and microphone also ask DeviceMonitorService to refresh its foreground types, and
 * microphone also calls notifyPermissionDone.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import java.util.Map;

import ru.welleria.app.service.DeviceMonitorService;
import ru.welleria.app.ui.permissions.ChildCameraPermissionActivity;
import ru.welleria.app.ui.permissions.ChildLocationPermissionActivity;
import ru.welleria.app.ui.permissions.ChildMicrophonePermissionActivity;

/**
 * The permission screens' answers from the system: a grant marks the step done and closes the
 * screen (2 camera, 3 location, 4 microphone); a refusal leaves the screen open.
 */
@SuppressWarnings("rawtypes")
public final class PermissionResultCallback implements ActivityResultCallback {

    /**
     * Typed as Object because one class serves three activity types; each case casts it to its
     * own, so a kind paired with the wrong activity throws ClassCastException.
     */
    private final Object activity;
    private final int kind;

    public PermissionResultCallback(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 2: {
                ChildCameraPermissionActivity camera = (ChildCameraPermissionActivity) activity;
                // Boolean.TRUE.equals treats a null or false answer as a refusal without unboxing.
                if (Boolean.TRUE.equals(result)) {
                    SecureStore.cameraDone = true;
                    DeviceMonitorService.Companion.requestForegroundTypesRefresh(camera);
                    camera.finish();
                }
                break;
            }
            case 3: {
                ChildLocationPermissionActivity location = (ChildLocationPermissionActivity) activity;
                Map<?, ?> grants = (Map<?, ?>) result;
                // Either fine or coarse location is enough.
                boolean locationGranted = granted(location, grants, "android.permission.ACCESS_FINE_LOCATION")
                    || granted(location, grants, "android.permission.ACCESS_COARSE_LOCATION");
                // Below Android 13 the nearby Wi-Fi permission does not exist, so it counts as
                // granted; from 13 on it is needed too, e.g. coarse only plus a refused Wi-Fi
                // permission keeps the screen open.
                boolean nearbyWifiGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || granted(location, grants, "android.permission.NEARBY_WIFI_DEVICES");
                if (locationGranted && nearbyWifiGranted) {
                    SecureStore.locationDone = true;
                    location.finish();
                }
                break;
            }
            case 4: {
                ChildMicrophonePermissionActivity mic = (ChildMicrophonePermissionActivity) activity;
                if (Boolean.TRUE.equals(result)) {
                    SecureStore.micDone = true;
                    DeviceMonitorService.Companion.requestForegroundTypesRefresh(mic);
                    SecureStore.notifyPermissionDone(mic);
                    mic.finish();
                }
                break;
            }
            default:
                throw new IllegalStateException("callback " + kind);
        }
    }

    /** Granted in this answer, or already before it (only the missing ones were asked for). */
    private static boolean granted(ChildLocationPermissionActivity activity, Map<?, ?> grants, String permission) {
        return Boolean.TRUE.equals(grants.get(permission))
            || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

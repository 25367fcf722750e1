package unnamed;

import android.content.Context;

import ru.welleria.app.service.DeviceMonitorService;

/** The child's setup state: the permission steps done. */
public final class SecureStore {

    /** Set once the camera step is done (granted, skipped or left by back). */
    public static boolean cameraDone;
    /** Set once the microphone step is done. */
    public static boolean micDone;

    private SecureStore() {
    }

    /** A permission step ended: the monitor reports the device's status, permissions included, at once. */
    public static void notifyPermissionDone(Context context) {
        DeviceMonitorService.requestImmediateStatusReport(context);
    }
}

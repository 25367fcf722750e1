package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import ru.welleria.app.service.DeviceMonitorService;

/** The child's secrets (identity keys, pairing secret) in the app's private store, and its setup steps done. */
public final class SecureStore {

    /** Set once the camera step is done (granted, skipped or left by back). */
    public static boolean cameraDone;
    /** Set once the microphone step is done. */
    public static boolean micDone;
    /** Set once the child's location step is done. */
    public static boolean locationDone;

    private SecureStore() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("inlo_secure", Context.MODE_PRIVATE);
    }

    public static void savePairingSecret(Context context, String secret) {
        write(prefs(context).edit().putString("pairing_secret", secret));
    }

    public static void saveIdentityKeys(Context context, byte[] publicKey, byte[] privateKey) {
        write(prefs(context).edit()
            .putString("identity_pub_b64", Base64.encodeToString(publicKey, Base64.NO_WRAP))
            .putString("identity_priv_b64", Base64.encodeToString(privateKey, Base64.NO_WRAP)));
    }

    /** Written to disk before returning; a failed write throws. */
    private static void write(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException("запись не удалась");
        }
    }

    /** A permission step ended: the monitor reports the device's status, permissions included, at once. */
    public static void notifyPermissionDone(Context context) {
        DeviceMonitorService.requestImmediateStatusReport(context);
    }
}

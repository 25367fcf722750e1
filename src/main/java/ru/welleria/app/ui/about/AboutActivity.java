/*
 * Shows an About screen. onCreate gathers the app version, login, mode, user id, device and
 * Android ids, package and server endpoint, and uses trim and isNotBlank to turn blank values into
 * placeholders. It then hands the list to a Compose content. An optional child device id and user
 * id from the intent add extra rows. Any Throwable, including a checked one, is rethrown
 * unchecked.
 */
package ru.welleria.app.ui.about;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import unnamed.WindowInsetsHelper;
import unnamed.BaseActivity;
import unnamed.ComposeHost;
import unnamed.ServiceLocator;
import unnamed.AboutContent;
import unnamed.ComposableLambda;
import unnamed.InfoItem;
import unnamed.AboutInfo;

/**
 * «О программе» — информация о приложении.
 */
public final class AboutActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The whole body is wrapped so that the checked NameNotFoundException from getPackageInfo
        // can leave through rethrowUnchecked.
        try {
            super.onCreate(savedInstanceState);
            WindowInsetsHelper.setup(this);

            String childDeviceId = trim(getIntent().getStringExtra("extra_child_device_id"));
            // A missing extra gives 0, and the boxed value is never null, so only a positive id
            // adds a child row below.
            Integer childInloUserId = getIntent().getIntExtra("extra_child_inlo_user_id", 0);
            boolean childShowDetailedAbout = getIntent().getBooleanExtra("extra_child_about", false);

            SharedPreferences prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE);
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = trim(pi.versionName);
            if (!isNotBlank(versionName)) {
                versionName = "?";
            }
            long versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode exists from API 28; older releases fall back to the int
                // versionCode.
                versionCode = pi.getLongVersionCode();
            } else {
                //noinspection deprecation
                versionCode = pi.versionCode;
            }

            String androidIdRaw = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String androidId = trim(androidIdRaw);
            if (!isNotBlank(androidId)) androidId = "—";

            String logged = trim(prefs.getString("logged_username", null));
            if (!isNotBlank(logged)) logged = "—";

            int inloUserId = prefs.getInt("inlo_user_id", 0);
            String userMode = trim(prefs.getString("user_mode", null));
            if (!isNotBlank(userMode)) userMode = "—";

            String model = Build.MODEL.replace(" ", "_");
            // Spaces in the model become underscores: model "Pixel 7" with Android id "a1b2" gives
            // "Pixel_7_a1b2", and a blank id gives "Pixel_7_—".
            String deviceId = model + "_" + androidId;

            String server;
            // Any failure reading the endpoint is caught and shown as "—" instead of ending
            // onCreate.
            try {
                server = ServiceLocator.currentEndpoint();
            } catch (Throwable t) {
                server = null;
            }
            server = trim(server);
            if (!isNotBlank(server)) server = "—";

            // An inlo_user_id of zero or below is shown as "—".
            ArrayList items = CollectionsKt.arrayListOf(
                    new InfoItem("Логин", logged),
                    new InfoItem("Режим", userMode),
                    new InfoItem("inlo_user_id", inloUserId > 0 ? String.valueOf(inloUserId) : "—"),
                    new InfoItem("device_id", deviceId),
                    new InfoItem("android_id", androidId),
                    new InfoItem("package", getPackageName()),
                    new InfoItem("server", server)
            );

            if (isNotBlank(childDeviceId)) {
                items.add(new InfoItem("ребёнок: device_id", childDeviceId));
            }
            if (childInloUserId != null ? childInloUserId > 0 : false) {
                items.add(new InfoItem("ребёнок: inlo_user_id", String.valueOf(childInloUserId)));
            }

            AboutInfo info = new AboutInfo(versionName, versionCode, items);
            AboutContent content = new AboutContent(0, info, this, childShowDetailedAbout);
            ComposeHost.setContent(this, new ComposableLambda(177068169, content, true));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /** Обрезает пробелы по краям; null превращается в пустую строку. */
    private static String trim(String value) {
        return value != null ? StringsKt.trim(value).toString() : "";
    }

    private static boolean isNotBlank(String value) {
        // True only when the string has a non-whitespace character, so "" and "  " give false.
        return !StringsKt.isBlank(value);
    }

    /**
     * The unchecked cast to the type parameter lets a checked Throwable be thrown without a throws
     * clause. The method never returns, and its RuntimeException return type lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

}

/*
 * Asks a child device for location access and, on API 33 and later, for nearby Wi-Fi device
 * access. It follows the same screen pattern as the camera and microphone requests. Location
 * counts as granted when either fine or coarse access is held, and this check is repeated in
 * onCreate, onResume and saveChoiceAndFinish. The screen appears only when something is missing
 * and no missing permission has a saved never-ask flag; contentShown then gates the back callback
 * and the onResume recheck. Completion is recorded in the static SecureStore.locationDone flag.
 */
package ru.welleria.app.ui.permissions;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import unnamed.BaseActivity;
import unnamed.SecureStore;
import unnamed.PermissionResultCallback;
import unnamed.PreferencesInitializer;
import unnamed.ActivityBackCallback;
import unnamed.LocationContinueListener;
import unnamed.ActivityClickListener;

public final class ChildLocationPermissionActivity extends BaseActivity {
    /**
     * Opened on first use, which is the never-ask lookup in onCreate.
     */
    public final Lazy<SharedPreferences> preferences = LazyKt.lazy(new PreferencesInitializer(this, 4));
    public CheckBox neverAskCheckBox;
    public boolean contentShown;
    /**
     * Takes an array because location and nearby Wi-Fi access may be requested together.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            new PermissionResultCallback(this, 3));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fineState =
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseState =
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
        boolean locationGranted = fineState || coarseState;
        // The nearby Wi-Fi permission does not exist below API 33, so on those versions it counts
        // as granted.
        boolean nearbyWifiGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, "android.permission.NEARBY_WIFI_DEVICES")
                == PackageManager.PERMISSION_GRANTED;

        // With both present there is nothing to ask, so the step is marked done without showing
        // any layout.
        if (locationGranted && nearbyWifiGranted) {
            SecureStore.locationDone = true;
            finish();
            return;
        }

        boolean locationShown = !locationGranted;
        boolean nearbyShown = !nearbyWifiGranted;
        boolean locationBlocked = preferences.getValue().getBoolean("location_permission_never_ask", false);
        boolean nearbyBlocked = preferences.getValue().getBoolean("nearby_wifi_permission_never_ask", false);
        // Any still-missing permission with its never-ask flag set closes the screen without
        // setting locationDone. Example: location is granted and nearby Wi-Fi is missing with its
        // flag set, so the screen closes even though the location flag is false.
        if ((locationShown && locationBlocked) || (nearbyShown && nearbyBlocked)) {
            finish();
            return;
        }

        setContentView(2131427357);
        contentShown = true;

        // Location text takes priority; the nearby Wi-Fi text appears only when location is
        // already granted and nearby Wi-Fi alone is missing.
        int titleRes = locationShown ? ru.welleria.app.R.string.perm_location_title : ru.welleria.app.R.string.perm_nearby_wifi_title;
        int messageRes = locationShown ? ru.welleria.app.R.string.perm_location_message : ru.welleria.app.R.string.perm_nearby_wifi_message;
        ((TextView) findViewById(2131231371)).setText(getString(titleRes));
        ((TextView) findViewById(2131231365)).setText(getString(messageRes));
        // The checkbox is kept for saveChoiceAndFinish, and the continue button's listener is told
        // which of the two permissions are still missing.
        neverAskCheckBox = findViewById(2131231146);
        ((Button) findViewById(2131230771)).setOnClickListener(
            new LocationContinueListener(locationShown, nearbyShown, this));
        ((Button) findViewById(2131231333)).setOnClickListener(new ActivityClickListener(this, 0));
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!contentShown) {
            return;
        }
        getOnBackPressedDispatcher().addCallback(this, new ActivityBackCallback(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Nothing to recheck when onCreate finished before showing the layout.
        if (!contentShown) {
            return;
        }
        boolean fineState =
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseState =
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
        boolean nearbyWifiGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, "android.permission.NEARBY_WIFI_DEVICES")
                == PackageManager.PERMISSION_GRANTED;
        // Same rule as in onCreate, so a grant made while the screen was paused closes it.
        if ((fineState || coarseState) && nearbyWifiGranted) {
            SecureStore.locationDone = true;
            finish();
        }
    }

    public final void saveChoiceAndFinish() {
        CheckBox checkBox = neverAskCheckBox;
        // Fails fast if this is called before onCreate has set up the layout.
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("neverAskCheckbox");
            throw null;
        }
        // Permissions are read again at click time, so a never-ask flag is written only for what
        // is still missing. Example: on API 34 with location granted and nearby Wi-Fi denied, only
        // nearby_wifi_permission_never_ask is set. Below API 33 that flag is never written.
        if (checkBox.isChecked()) {
            boolean fineState =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarseState =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED;
            boolean locationGranted = fineState || coarseState;
            boolean nearbyWifiGranted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, "android.permission.NEARBY_WIFI_DEVICES")
                    == PackageManager.PERMISSION_GRANTED;

            SharedPreferences.Editor editor = preferences.getValue().edit();
            if (!locationGranted) {
                editor.putBoolean("location_permission_never_ask", true);
            }
            if (!nearbyWifiGranted) {
                editor.putBoolean("nearby_wifi_permission_never_ask", true);
            }
            editor.apply();
        }
        // The step is marked done even when nothing was granted.
        SecureStore.locationDone = true;
        finish();
    }
}

/*
 * Asks a child device for camera access through a screen that is built only when needed. onCreate
 * finishes at once if the permission is already granted or a never-ask choice was saved; otherwise
 * it shows the permission layout. The contentShown flag is set only once that layout is up, and it
 * gates the back-press callback in onPostCreate and the recheck in onResume. Completion is
 * recorded in the static SecureStore.cameraDone flag.
 */
package ru.welleria.app.ui.permissions;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import ru.welleria.app.service.DeviceMonitorService;

import unnamed.BaseActivity;
import unnamed.PermissionResultCallback;
import unnamed.PreferencesInitializer;
import unnamed.SecureStore;
import unnamed.ActivityBackCallback;
import unnamed.ClickListener;

/**
 * Запрос разрешения на камеру.
 * Если разрешение уже выдано — сразу прокидывает [SecureStore.cameraDone] и закрывается.
 */
public final class ChildCameraPermissionActivity extends BaseActivity {
    /**
     * Lazy, so the preferences are first opened by the getValue call in onCreate rather than at
     * construction.
     */
    public final Lazy<SharedPreferences> preferences = LazyKt.lazy(new PreferencesInitializer(this, 2));
    /**
     * Assigned only when the layout is shown; saveChoiceAndFinish throws while it is still null.
     */
    public CheckBox neverAskCheckBox;
    public boolean contentShown;
    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity reaches the started state.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new PermissionResultCallback(this, 2));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
            == PackageManager.PERMISSION_GRANTED) {
            SecureStore.cameraDone = true;
            DeviceMonitorService.Companion.requestForegroundTypesRefresh(this);
            finish();
            return;
        }
        // A stored never-ask choice closes the screen without setting cameraDone or refreshing the
        // service.
        if (preferences.getValue().getBoolean("child_camera_permission_never_ask", false)) {
            finish();
            return;
        }

        setContentView(2131427357);
        contentShown = true;

        ((TextView) findViewById(2131231371)).setText(getString(ru.welleria.app.R.string.perm_camera_title));
        ((TextView) findViewById(2131231365)).setText(getString(ru.welleria.app.R.string.perm_camera_message));
        neverAskCheckBox = findViewById(2131231146);
        ((Button) findViewById(2131230771)).setOnClickListener(new ClickListener(this, 0));
        ((Button) findViewById(2131231333)).setOnClickListener(new ClickListener(this, 1));
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped when onCreate finished early, so no back callback is added to a screen that has
        // no content.
        if (!contentShown) {
            return;
        }
        getOnBackPressedDispatcher().addCallback(this, new ActivityBackCallback(this, 0));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Catches a grant made while the screen was paused, for example in the system permission
        // dialog or in app settings, and closes the screen the same way as the granted branch in
        // onCreate.
        if (contentShown && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
            == PackageManager.PERMISSION_GRANTED) {
            SecureStore.cameraDone = true;
            DeviceMonitorService.Companion.requestForegroundTypesRefresh(this);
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
        // A checked box stores never-ask, so later launches finish at once in onCreate; the step
        // below is marked done whether or not the permission was granted.
        if (checkBox.isChecked()) {
            preferences.getValue().edit().putBoolean("child_camera_permission_never_ask", true).apply();
        }
        SecureStore.cameraDone = true;
        finish();
    }
}

/*
 * Asks a child device for audio recording access, using the same early-exit, contentShown and
 * onResume pattern as the camera screen. Every path here that closes the screen first calls
 * SecureStore.notifyPermissionDone, including the saved never-ask path. Unlike the others, that
 * path leaves SecureStore.micDone unset. The already-granted branches in onCreate and onResume
 * also ask DeviceMonitorService to refresh its foreground types.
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
import unnamed.MicClickListener;
import unnamed.PermissionResultCallback;
import unnamed.PreferencesInitializer;
import unnamed.SecureStore;
import unnamed.ActivityBackCallback;

/**
 * Запрос разрешения RECORD_AUDIO.
 * Если уже выдано — сразу прокидывает [SecureStore.micDone].
 */
public final class ChildMicrophonePermissionActivity extends BaseActivity {
    /**
     * Opened on first use, which is the never-ask lookup in onCreate.
     */
    public final Lazy<SharedPreferences> preferences = LazyKt.lazy(new PreferencesInitializer(this, 5));
    public CheckBox neverAskCheckBox;
    public boolean contentShown;
    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity reaches the started state.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new PermissionResultCallback(this, 4));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the permission is already granted, the flag, the service refresh and the
        // notification all happen before finishing, and no layout is shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
            == PackageManager.PERMISSION_GRANTED) {
            SecureStore.micDone = true;
            DeviceMonitorService.Companion.requestForegroundTypesRefresh(this);
            SecureStore.notifyPermissionDone(this);
            finish();
            return;
        }
        // The never-ask path sends the notification but does not set micDone.
        if (preferences.getValue().getBoolean("child_mic_permission_never_ask", false)) {
            SecureStore.notifyPermissionDone(this);
            finish();
            return;
        }

        setContentView(2131427357);
        contentShown = true;

        ((TextView) findViewById(2131231371)).setText(getString(ru.welleria.app.R.string.perm_mic_title));
        ((TextView) findViewById(2131231365)).setText(getString(ru.welleria.app.R.string.perm_mic_message));
        neverAskCheckBox = findViewById(2131231146);
        ((Button) findViewById(2131230771)).setOnClickListener(new MicClickListener(this, 0));
        ((Button) findViewById(2131231333)).setOnClickListener(new MicClickListener(this, 1));
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped when onCreate finished early, so no back callback is added to a screen that has
        // no content.
        if (!contentShown) {
            return;
        }
        getOnBackPressedDispatcher().addCallback(this, new ActivityBackCallback(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Picks up a grant made while the screen was paused, such as in the system dialog, and
        // ends the same way as the granted branch in onCreate.
        if (contentShown && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
            == PackageManager.PERMISSION_GRANTED) {
            SecureStore.micDone = true;
            DeviceMonitorService.Companion.requestForegroundTypesRefresh(this);
            SecureStore.notifyPermissionDone(this);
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
        // A checked box stores never-ask, so the next launch takes the notifying early exit in
        // onCreate; micDone is set either way.
        if (checkBox.isChecked()) {
            preferences.getValue().edit().putBoolean("child_mic_permission_never_ask", true).apply();
        }
        SecureStore.micDone = true;
        SecureStore.notifyPermissionDone(this);
        finish();
    }
}

/*
 * Shows instructions for making this app the device owner. The package name and three server
 * addresses are filled into a format string, and the links in the text are made tappable. The
 * from_setup extra sets the button label and decides whether continuing records that the info was
 * seen and opens PortalActivity. In both cases the screen returns RESULT_OK and closes.
 */
package ru.welleria.app.ui.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import kotlin.text.StringsKt;

import ru.welleria.app.ui.auth.PortalActivity;

import unnamed.AppRouteListener;
import unnamed.ServiceLocator;
import unnamed.BaseActivity;
import unnamed.ActivityBackCallback;

/**
 * Инструкция по назначению приложения владельцем устройства (Device Owner) со ссылками на скрипты.
 */
public final class DeviceOwnerInfoActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427359);

        final boolean fromSetup = getIntent().getBooleanExtra("from_setup", false);
        TextView description = findViewById(2131230946);
        Button button = findViewById(2131230945);

        String baseUrl = ServiceLocator.baseUrl();
        // trimEnd removes every trailing slash, so a base such as "x/" yields "x/install" rather
        // than "x//install".
        String serverBase = StringsKt.trimEnd(baseUrl, '/');
        String installUrl = serverBase + "/install";
        String setOwnerScriptUrl = serverBase + "/download/set_device_owner.ps1";
        String removeOwnerScriptUrl = serverBase + "/download/remove_device_owner.ps1";

        // The arguments fill the format placeholders in order: package name, install page,
        // set-owner script, remove-owner script.
        description.setText(getString(
            ru.welleria.app.R.string.device_owner_instructions,
            getPackageName(),
            installUrl,
            setOwnerScriptUrl,
            removeOwnerScriptUrl
        ));
        // Without this movement method, links in the text would not respond to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        button.setText(fromSetup
            ? getString(ru.welleria.app.R.string.device_owner_continue)
            : getString(ru.welleria.app.R.string.device_owner_back));
        button.setOnClickListener(new AppRouteListener(fromSetup, this));

        getOnBackPressedDispatcher().addCallback(this, new ActivityBackCallback(this, 3));
    }

    public final void onContinueClicked() {
        // Reads the extra again rather than using the value captured in onCreate; the two agree as
        // long as the intent is unchanged.
        if (getIntent().getBooleanExtra("from_setup", false)) {
            getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("device_owner_info_after_setup_done", true)
                .apply();
            startActivity(new Intent(this, PortalActivity.class));
        }
        setResult(RESULT_OK);
        finish();
    }
}

package ru.welleria.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Принимает системные события BOOT_COMPLETED и LOCKED_BOOT_COMPLETED
 * и автоматически перезапускает {@link DeviceMonitorService} и {@link WatchdogService}
 * после перезагрузки устройства ребёнка.
 *
 * Запуск происходит только в режиме ребёнка ("child") и после завершения настройки.
 */
public final class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        // Both boot actions take the same start path. Any other action, and a null action, does
        // nothing.
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                startServices(context);
                break;

            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // При обновлении приложения сервисы автоматически не запускаются.
                Log.i(TAG, "Skip auto-start on PACKAGE_REPLACED");
                break;
        }
    }

    private void startServices(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE);
        // A missing user_mode counts as child here. WatchdogService reads a missing value as empty
        // and stops itself.
        String userMode = prefs.getString("user_mode", "child");

        // Запускаем сервисы только в режиме ребёнка
        if (!"child".equals(userMode)) {
            Log.i(TAG, "Not child mode, skipping auto-start");
            return;
        }

        boolean setupComplete = prefs.getBoolean("e2e_setup_complete", false);
        if (!setupComplete) {
            Log.i(TAG, "Setup not complete, skipping auto-start");
            return;
        }

        try {
            Intent monitorIntent = new Intent(context, DeviceMonitorService.class);
            Intent watchdogIntent = new Intent(context, WatchdogService.class);

            // The monitor starts before the watchdog. If the first call throws, the second is
            // skipped and the error is only logged.
            context.startForegroundService(monitorIntent);
            context.startForegroundService(watchdogIntent);

            Log.i(TAG, "Services started after boot");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start services after boot", e);
        }
    }
}

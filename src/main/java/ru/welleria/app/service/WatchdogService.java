/*
 * Runs as a foreground service that, in child mode, checks every ten seconds whether
 * DeviceMonitorService is running and starts it again when it is not. onStartCommand reads
 * user_mode and stops the service when the mode is not child. Otherwise it enters the foreground
 * with a low-priority notification and starts a self-rescheduling runnable on the main-thread
 * handler. The loop lives until onDestroy removes the callback. The notification channel is
 * created in onCreate, before onStartCommand needs it for startForeground.
 */
package ru.welleria.app.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import androidx.core.app.NotificationCompat;

import ru.welleria.app.R;

/**
 * Сторожевой сервис родительского контроля.
 *
 * Периодически (каждые {@value CHECK_INTERVAL_MS} мс) проверяет, запущен ли
 * {@link DeviceMonitorService}. Если нет — перезапускает его.
 */
public final class WatchdogService extends Service {

    private static final String TAG = "WatchdogService";

    private static final String WATCHDOG_CHANNEL_ID = "inlo_watchdog_channel";
    private static final int NOTIFICATION_ID = 1002;

    /** Как часто проверяем состояние сервиса в миллисекундах (10 секунд). */
    private static final long CHECK_INTERVAL_MS = 10_000L;

    /**
     * Bound to the main looper, so every check and restart runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            checkAndRestartMonitorService();
            // Re-posting itself after each check keeps the loop going; nothing else schedules the
            // next run.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "WatchdogService created");
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "WatchdogService started");

        // Если не child — гасим Watchdog.
        String userMode = getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
                .getString("user_mode", "");
        // The default here is the empty string, so an unset mode also stops the service, unlike
        // BootReceiver, which treats an unset mode as child.
        if (!"child".equals(userMode)) {
            Log.i(TAG, "WatchdogService: not child mode, stopping");
            // Any Throwable from stopForeground is swallowed so that stopSelf is still reached.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }

        startForeground(NOTIFICATION_ID, buildNotification());

        // Запускаем цикл проверки
        handler.removeCallbacks(watchdogRunnable);
        // Removing pending callbacks first stops repeated start commands from running several
        // loops at once; the first check runs right away, not after ten seconds.
        handler.post(watchdogRunnable);

        // START_STICKY asks the system to recreate the service after it is killed, which resumes
        // the loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "WatchdogService destroyed");
        // Stops the loop; without this the handler would keep posting checks after the service is
        // gone.
        handler.removeCallbacks(watchdogRunnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ─── Внутренняя логика ────────────────────────────────────────────────────

    /**
     * Проверяет, запущен ли DeviceMonitorService.
     * Если нет — перезапускает его.
     */
    private void checkAndRestartMonitorService() {
        if (!isServiceRunning(DeviceMonitorService.class)) {
            Log.w(TAG, "DeviceMonitorService is not running, restarting...");
            try {
                Intent intent = new Intent(WatchdogService.this, DeviceMonitorService.class);
                startForegroundService(intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to restart DeviceMonitorService", e);
            }
        }
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Matches by fully qualified class name against every running service the system reports;
        // MAX_VALUE puts no limit on the list size.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                WATCHDOG_CHANNEL_ID,
                getString(R.string.notification_channel_watchdog),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.notification_channel_watchdog_desc));
        channel.setShowBadge(false);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, WATCHDOG_CHANNEL_ID);
        builder.setContentTitle(getString(R.string.watchdog_notification_title));
        builder.setContentText(getString(R.string.watchdog_notification_text));
        builder.setSmallIcon(R.drawable.ic_stat_inlo);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        return builder.build();
    }
}

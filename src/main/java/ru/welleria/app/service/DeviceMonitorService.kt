package ru.welleria.app.service

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.welleria.app.InloApplication
import ru.welleria.app.R
import ru.welleria.app.ui.lock.PolicyLockActivity
import unnamed.AppLogSink
import unnamed.CacheService
import unnamed.LockScreenState
import unnamed.DeviceRepository
import unnamed.GoogleUiState
import unnamed.NetworkClient

/**
 * The child device's monitor: a foreground service whose declared types follow the permissions
 * that the child has granted.
 */
class DeviceMonitorService : Service() {

    companion object {
        const val CHANNEL_ID = "inlo_monitor_channel"
        const val NOTIFICATION_ID = 1001

        @Volatile
        var instance: DeviceMonitorService? = null

        /** The foreground service types that the permissions granted now allow. */
        @JvmStatic
        fun foregroundTypes(context: Context): Int {
            fun granted(permission: String) =
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            if (granted(Manifest.permission.CAMERA)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            if (granted(Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            return types
        }

        /** Declares the running monitor's foreground types again, after a permission was granted. */
        @JvmStatic
        fun requestForegroundTypesRefresh(context: Context) {
            instance?.enterForeground()
        }

        /** Sends one status report of this device to the server now, in the background. */
        @JvmStatic
        fun requestImmediateStatusReport(context: Context) {
            val app = context.applicationContext as InloApplication
            val mode = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).getString("user_mode", null)
            app.appScope.launch(Dispatchers.IO) {
                try {
                    NetworkClient.api().reportDeviceStatus(mode, foregroundTypes(app), instance != null)
                } catch (e: Exception) {
                    Log.w("DeviceMonitorService", "status report failed", e)
                }
            }
        }

        /** A refresh request from a screen: the lock is decided again and shown, refreshed or closed. */
        @JvmStatic
        fun requestLockOverlayRefreshFromWindow(activity: Activity) {
            refreshLock(activity, activity)
        }

        /**
         * Decides from the cached rules whether the device is locked now and sets or clears the lock
         * payload. While a payload is set and no external sign-in screen is open, the lock screen is
         * shown, or refreshed when it is in front or is the caller; without one it is closed.
         */
        @JvmStatic
        fun refreshLock(context: Context, caller: Activity?) {
            val check = CacheService(context).getCache()?.let { DeviceRepository.checkFor(it, Instant.now()) }
            LockScreenState.currentLockPayload = check?.takeIf { it.locked }
            val current = LockScreenState.currentLockActivity?.get()
            if (LockScreenState.currentLockPayload == null) {
                current?.finish()
                return
            }
            AppLogSink.log("lock", "DeviceMonitorService", "locked", "until ${check?.unlockAt}")
            if (GoogleUiState.externalUiActive) return
            if (current != null && (current === caller || LockScreenState.isLockActivityVisible)) {
                current.refreshOverlay()
            } else {
                context.startActivity(Intent(context, PolicyLockActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_monitor), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        enterForeground()
        refreshLock(this, null)
        return START_STICKY
    }

    fun enterForeground() {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        builder.setContentTitle(getString(R.string.monitor_notification_title))
        builder.setSmallIcon(R.drawable.ic_stat_inlo)
        builder.setOngoing(true)
        startForeground(NOTIFICATION_ID, builder.build(), foregroundTypes(this))
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

package ru.welleria.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import retrofit2.HttpException
import unnamed.CacheService
import unnamed.NetworkClient
import java.io.IOException

/** The app's process-wide state: the server connection and a scope that outlives the screens. */
class InloApplication : Application() {

    /** Work that must finish after the screen that started it is gone. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        NetworkClient.init(this)
    }

    /**
     * Re-checks the stored session with the server: the account's name, role and avatar are
     * stored again, and a session the server no longer knows (401) is dropped. Network failures
     * leave the stored session as it is. The device's rules are synced first (syncDeviceState).
     */
    suspend fun syncSession() {
        val prefs = getSharedPreferences("inlo_prefs", MODE_PRIVATE)
        syncDeviceState()
        if (prefs.getString("logged_username", null).isNullOrBlank()) return
        try {
            val me = NetworkClient.api().me()
            prefs.edit()
                .putString("user_mode", if (me.role == "parent") "parent" else "child")
                .putString("logged_username", me.username)
                .putString("user_avatar_url", me.avatarUrl?.takeIf { it.isNotBlank() })
                .putString("user_avatar_source", me.avatarSource?.takeIf { it.isNotBlank() })
                .apply()
        } catch (e: HttpException) {
            if (e.code() != 401) return
            NetworkClient.clearSession()
            prefs.edit().remove("user_mode").remove("logged_username")
                .remove("user_avatar_url").remove("user_avatar_source").apply()
        } catch (e: IOException) {
            // offline: the stored session stays
        }
    }

    /**
     * Stores this device's rules and unlock PINs as the server has them, on any device but a
     * parent's. The device is known by its id, so this needs no session. Failures keep the cache.
     */
    suspend fun syncDeviceState() {
        if (getSharedPreferences("inlo_prefs", MODE_PRIVATE).getString("user_mode", "") == "parent") return
        try {
            CacheService(this).saveDeviceState(NetworkClient.api().deviceState())
        } catch (e: HttpException) {
        } catch (e: IOException) {
        }
    }
}

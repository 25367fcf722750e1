package unnamed

import android.content.Context
import android.webkit.CookieManager

/**
 * Puts back the child session that a parent login on the child's device backed up: the child's
 * session cookies replace the current ones, the stored user becomes the child again, and the
 * backup is dropped unless [keepBackup]. [onDone] runs when the session is back.
 */
object ChildSessionBackup {
    @JvmStatic
    fun restore(context: Context, keepBackup: Boolean = false, onDone: () -> Unit) {
        val prefs = context.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
        val username = prefs.getString("child_session_backup_username", null)
        if (username.isNullOrBlank()) {
            onDone()
            return
        }
        val url = NetworkClient.baseUrl().trimEnd('/')
        val cookies = prefs.getString("child_session_backup_cookies", null).orEmpty()
        val manager = CookieManager.getInstance()
        manager.removeAllCookies {
            cookies.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { manager.setCookie(url, it) }
            manager.flush()
            val editor = prefs.edit()
                .putString("logged_username", username)
                .putString("user_mode", prefs.getString("child_session_backup_mode", null) ?: "child")
            val userId = prefs.getInt("child_session_backup_inlo_user_id", 0)
            if (userId > 0) {
                editor.putInt("inlo_user_id", userId)
                    .putLong("inlo_user_id_updated_at_ms", prefs.getLong("child_session_backup_inlo_user_id_updated_at_ms", 0L))
            }
            if (!keepBackup) editor.remove("child_session_backup_username")
                .remove("child_session_backup_mode")
                .remove("child_session_backup_cookies")
                .remove("child_session_backup_inlo_user_id")
                .remove("child_session_backup_inlo_user_id_updated_at_ms")
            editor.commit()
            onDone()
        }
    }
}

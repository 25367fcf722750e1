package unnamed

import android.content.Context

/**
 * Switches a child's device to another child account, after a parent login on the device ended
 * with a child account: the previous child's cached server state is dropped.
 */
class ChildAccountSwitcher(context: Context) {
    private val prefs = context.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)

    /** Only a device that holds a backed-up child session can be switched to another child. */
    fun canSwitch(): Boolean =
        prefs.getString("child_session_backup_mode", null) == "child" &&
            !prefs.getString("child_session_backup_username", null).isNullOrBlank()

    fun switchAccount(): Boolean =
        prefs.edit()
            .remove("inlo_user_id")
            .remove("inlo_user_id_updated_at_ms")
            .remove("child_has_parent_cached")
            .remove("child_has_parent_cached_at_ms")
            .commit()
}

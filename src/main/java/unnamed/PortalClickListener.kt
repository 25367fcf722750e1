/*
 * Handles every button of the portal screen, picking the action by the case number fixed at
 * construction: opening system settings, Family Link or the setup page, signing out or restoring a
 * backed-up child session, copying debug info, and sending device actions to the server. Server
 * actions run on the activity's scope with the call on the IO dispatcher, then store the returned
 * device state and refresh the lock overlay and status views. Sign-out and restore both end by
 * opening AuthActivity in a cleared task and finishing the portal.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.welleria.app.R
import ru.welleria.app.network.models.DeviceStateResponse
import ru.welleria.app.network.models.ParentInviteItem
import ru.welleria.app.service.DeviceMonitorService
import ru.welleria.app.ui.auth.AuthActivity
import ru.welleria.app.ui.auth.PortalActivity
import ru.welleria.app.ui.parent.ParentHomeActivity
import ru.welleria.app.ui.setup.E2ESetupActivity
import java.io.IOException

/** The portal's buttons, one case each (see PortalActivity.onCreate). */
class PortalClickListener(private val activity: PortalActivity, private val case: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val a = activity
        when (case) {
            0 -> a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            // When Family Link is not installed, getLaunchIntentForPackage gives null and its web
            // page opens instead.
            1 -> a.startActivity(a.packageManager.getLaunchIntentForPackage(FAMILY_LINK)
                ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://families.google.com/familylink/")))
            2 -> a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ServiceLocator.baseUrl() + "setup")))
            3 -> signOut(a)
            4 -> a.startActivity(Intent(a, ParentHomeActivity::class.java))
            5 -> a.startActivity(Intent(a, AuthActivity::class.java).putExtra("parent_login_on_child", true))
            // With no backed-up child username there is nothing to restore, so the button signs
            // out; otherwise it restores the child session.
            6 -> if (prefs(a).getString(BACKUP_USERNAME, null).isNullOrBlank()) signOut(a) else restoreChild(a)
            7 -> a.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("debug_info", a.debugInfoText.text))
            8 -> a.startActivity(Intent(a, E2ESetupActivity::class.java).putExtra("show_mode_choice", true))
            9 -> restoreChild(a)
            // Cases 10 and 13 send the same request.
            10, 13 -> deviceAction(a) { NetworkClient.api().useAccumulated() }
            11 -> {
                // The PIN field takes digits only; the entered text is trimmed and sent as it is,
                // even when empty.
                val input = EditText(a).apply { inputType = InputType.TYPE_CLASS_NUMBER }
                AlertDialog.Builder(a).setTitle(R.string.portal_unlock_pin).setView(input)
                    .setPositiveButton(R.string.portal_unlock_pin_ok) { _, _ ->
                        val pin = input.text.toString().trim()
                        deviceAction(a) { NetworkClient.api().unlockWithPin(pin) }
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()
            }
            12 -> deviceAction(a) { NetworkClient.api().pauseBonus() }
            14 -> {
                // The recent log is cleared while holding its own monitor, then the debug text is
                // redrawn to show the empty log.
                synchronized(AppLogSink.recent) { AppLogSink.recent.clear() }
                a.updateDebugInfo()
            }
            15 -> {
                // The tag holds the invite list only after a successful load; when it is missing
                // or not a list, the click does nothing.
                @Suppress("UNCHECKED_CAST")
                val invites = a.portalParentInvitesButton.tag as? List<ParentInviteItem> ?: return
                AlertDialog.Builder(a).setTitle(R.string.portal_parent_invites)
                    .setItems(invites.map { it.childUsername }.toTypedArray(), null)
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    companion object {
        private const val FAMILY_LINK = "com.google.android.apps.kids.familylink"
        private const val BACKUP_USERNAME = "child_session_backup_username"

        private fun prefs(context: Context) = context.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)

        /**
         * Runs the device's server action and stores the device state it answers, so the lock is
         * decided again, then refreshes the portal. The server's refusal, or a lost connection, shows
         * as a toast.
         */
        private fun deviceAction(activity: PortalActivity, call: suspend () -> DeviceStateResponse) {
            activity.scope.launch {
                try {
                    val state = withContext(Dispatchers.IO) { call() }
                    CacheService(activity).saveDeviceState(state)
                    DeviceMonitorService.requestLockOverlayRefreshFromWindow(activity)
                } catch (e: HttpException) {
                    // The error body is read as JSON and its detail string shown; when the body is
                    // empty, not JSON or has no string detail, the HTTP status message is used
                    // instead.
                    val body = e.response()?.errorBody()?.string().orEmpty()
                    val detail = runCatching { JsonParser.parseString(body).asJsonObject.get("detail").asString }.getOrNull()
                    Toast.makeText(activity, detail ?: e.message(), Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Toast.makeText(activity, R.string.portal_no_connection, Toast.LENGTH_LONG).show()
                }
                // Runs after success and after a handled HTTP or I/O failure.
                activity.updateStatusViews()
            }
        }

        /** Ends the session on this device and opens the login form. */
        private fun signOut(activity: PortalActivity) {
            NetworkClient.clearSession()
            prefs(activity).edit().apply {
                // Removes the stored login, avatar, user id, cached parent flags and superadmin
                // flag; commit writes them synchronously before the login screen opens.
                for (key in listOf("user_mode", "logged_username", "user_avatar_url", "user_avatar_source", "inlo_user_id",
                    "inlo_user_id_updated_at_ms", "child_has_parent_cached", "child_has_parent_cached_at_ms", "parent_is_superadmin")) remove(key)
            }.commit()
            openLogin(activity)
        }

        /** Puts back the child session that the parent login on this device backed up, then opens the login screen. */
        private fun restoreChild(activity: PortalActivity) = ChildSessionBackup.restore(activity) { openLogin(activity) }

        private fun openLogin(activity: PortalActivity) {
            // NEW_TASK with CLEAR_TASK drops every activity of the task, so back cannot return to
            // the portal.
            activity.startActivity(Intent(activity, AuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }
}

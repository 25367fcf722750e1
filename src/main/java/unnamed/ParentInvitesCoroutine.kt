package unnamed

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.welleria.app.R
import ru.welleria.app.ui.auth.PortalActivity
import java.io.IOException

/**
 * Loads the parent's pending invites and, when there are any, shows the invites button with their
 * count; the button keeps the list for its dialog. A failed load leaves the button hidden.
 */
class ParentInvitesCoroutine(private val activity: PortalActivity) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val invites = try {
            withContext(Dispatchers.IO) { NetworkClient.api().parentInvites() }
        } catch (e: HttpException) {
            return
        } catch (e: IOException) {
            return
        }
        if (invites.isEmpty()) return
        activity.portalParentInvitesButton.tag = invites
        activity.portalParentInvitesButton.text = activity.getString(R.string.portal_parent_invites_count, invites.size)
        activity.portalParentInvitesButton.visibility = View.VISIBLE
    }
}

package unnamed

import kotlinx.coroutines.CoroutineScope
import ru.welleria.app.ui.auth.PortalActivity

/** Loads the parent's pending invites and shows the invites button when there are any. */
class ParentInvitesCoroutine(private val activity: PortalActivity, continuation: Any?, private val case: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
    }
}

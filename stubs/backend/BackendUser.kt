package backend

/** Stand-in server's account. Access is what the parent's subscription gives. */
class BackendUser(
    val id: Int,
    val email: String,
    var username: String,
    val role: String,
    var avatarUrl: String? = null,
    var avatarSource: String? = null,
    var hasAccess: Boolean = false,
    var superadmin: Boolean = false
)

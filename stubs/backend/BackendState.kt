package backend

import java.util.UUID

/** Stand-in server's in-memory state: accounts, sessions, families, linked devices and reports. */
class BackendState {
    val users = mutableListOf<BackendUser>()
    val sessions = mutableMapOf<String, Int>()
    /** Child id to the ids of its parents. */
    val parents = mutableMapOf<Int, MutableSet<Int>>()
    /** Device id to the id of the account it is linked to. */
    val devices = mutableMapOf<String, Int>()
    /** Device id to its last status report. */
    val statusReports = mutableMapOf<String, Map<String, String>>()

    @Synchronized
    fun reset() {
        users.clear(); sessions.clear(); parents.clear(); devices.clear(); statusReports.clear()
    }

    @Synchronized
    fun addUser(email: String, role: String, username: String = email): BackendUser =
        BackendUser(users.size + 1, email, username, role).also { users += it }

    fun user(id: Int?): BackendUser? = users.firstOrNull { it.id == id }

    fun userByEmail(email: String): BackendUser? = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    @Synchronized
    fun addParent(child: BackendUser, parent: BackendUser) {
        parents.getOrPut(child.id) { mutableSetOf() } += parent.id
    }

    @Synchronized
    fun openSession(user: BackendUser): String = UUID.randomUUID().toString().also { sessions[it] = user.id }

    fun sessionUser(token: String): BackendUser? = user(sessions[token])
}

package backend

/** Stand-in server's routes that the other version's login screen adds: a parent's children, and logout. */
object OtherAuthRoutes {
    fun register(server: BackendServer) = with(server) {
        route("GET", "/api/admin/children") { call ->
            val parent = call.user("parent")
            val children = state.users.filter { state.parents[it.id]?.contains(parent.id) == true }
                .map { mapOf("id" to it.id, "username" to it.username) }
            Reply(200, mapOf("children" to children))
        }
        route("POST", "/api/auth/logout") { call ->
            call.user()
            state.sessions.remove(call.cookie("session"))
            Reply(200, emptyMap<String, Any>(), mapOf("Set-Cookie" to "session=; Path=/; Max-Age=0"))
        }
    }
}

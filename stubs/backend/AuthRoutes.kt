package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.Base64

/**
 * Stand-in server's routes for sign-in, the account, access, and device links and reports. The
 * identity comes from the payload of the ID token that the Google Sign-In stand-in hands out.
 */
object AuthRoutes {
    fun register(server: BackendServer) = with(server) {
        route("POST", "/api/auth/google") { call ->
            val claims = claimsOf(call.require("id_token"))
            val exp = claims.get("exp")?.asLong
            if (exp != null && exp < System.currentTimeMillis() / 1000) throw HttpError(401, "Срок действия Google ID token истёк")
            val email = claims.get("email")?.asString ?: throw HttpError(400, "В Google ID token нет email")
            val user = state.userByEmail(email)
                ?: state.addUser(email, if (call.field("is_parent") == "true") "parent" else "child")
            Reply(200, mapOf("username" to user.username),
                mapOf("Set-Cookie" to "session=${state.openSession(user)}; Path=/; HttpOnly"))
        }
        route("GET", "/api/me") { call ->
            val u = call.user()
            Reply(200, mapOf("id" to u.id, "username" to u.username, "role" to u.role,
                "avatar_url" to u.avatarUrl, "avatar_source" to u.avatarSource))
        }
        route("GET", "/api/wlock/access") { call ->
            val u = call.user("parent")
            Reply(200, mapOf("is_superadmin" to u.superadmin, "has_access" to (u.hasAccess || u.superadmin)))
        }
        route("GET", "/api/wlock/child/parents-status") { call ->
            Reply(200, mapOf("has_parent" to !state.parents[call.user("child").id].isNullOrEmpty()))
        }
        route("POST", "/api/wlock/link-child-device") { call ->
            val u = call.user("child")
            val device = deviceOf(call)
            val id = call.require("inlo_user_id").toIntOrNull()
            if (id != u.id) throw HttpError(400, "inlo_user_id не совпадает с учётной записью сессии")
            val owner = state.user(state.devices[device])
            if (owner != null && owner.role == "parent") {
                throw HttpError(409, "Устройство привязано к родителю",
                    mapOf("X-Relink-Refused" to "parent_phone", "X-Relink-Owner" to URLEncoder.encode(owner.username, "UTF-8")))
            }
            if (owner != null && owner.id != u.id) throw HttpError(409, "Устройство привязано к другому ребёнку")
            state.devices[device] = u.id
            Reply(200, mapOf("device_id" to device, "inlo_user_id" to u.id))
        }
        route("POST", "/api/wlock/link-parent-device") { call ->
            val u = call.user("parent")
            val device = call.require("device_id")
            if (state.user(state.devices[device])?.role == "child") throw HttpError(409, "Устройство привязано к ребёнку")
            state.devices[device] = u.id
            Reply(200, mapOf("device_id" to device))
        }
        route("POST", "/api/device/status") { call ->
            val u = call.user()
            val now = System.currentTimeMillis()
            state.statusReports[deviceOf(call)] = call.fields + mapOf("user_id" to u.id.toString(), "received_at" to now.toString())
            Reply(200, mapOf("received_at" to now))
        }
    }

    private fun deviceOf(call: Call): String =
        call.header("X-Device-Id")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Нет X-Device-Id")

    /** The claims of a JWT-shaped token (header.payload.signature), or a 400. */
    private fun claimsOf(token: String): JsonObject = try {
        val parts = token.split('.')
        require(parts.size == 3)
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
    } catch (e: Exception) {
        throw HttpError(400, "Некорректный Google ID token")
    }
}

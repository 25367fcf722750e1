package backend

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** Stand-in server's view of one request: its headers, form or query fields, and session user. */
class Call(val exchange: HttpExchange) {
    /** The form fields of the body, then the query fields. */
    val fields: Map<String, String> = parse(exchange.requestBody.readBytes().decodeToString()) +
        parse(exchange.requestURI.rawQuery.orEmpty())

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun field(name: String): String? = fields[name]

    /** A required field, or a 422 naming it. */
    fun require(name: String): String = fields[name]?.takeIf { it.isNotBlank() }
        ?: throw HttpError(422, listOf(mapOf("loc" to listOf("body", name), "msg" to "field required", "type" to "value_error.missing")))

    /** The value of the request's cookie, if sent. */
    fun cookie(name: String): String? = header("Cookie")?.split(';')
        ?.map { it.trim().split('=', limit = 2) }
        ?.firstOrNull { it.size == 2 && it[0] == name }?.get(1)

    /** The user of the session cookie, or a 401. */
    fun user(): BackendUser = cookie("session")?.let { BackendServer.state.sessionUser(it) }
        ?: throw HttpError(401, "Not authenticated")

    /** The session user when it has the role, else 401 or 403. */
    fun user(role: String): BackendUser = user().also {
        if (it.role != role) throw HttpError(403, "Доступно только для роли $role")
    }

    private fun parse(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }
}

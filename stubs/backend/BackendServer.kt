package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.Executors

/**
 * Stand-in for the app's server: a small HTTP server on the loopback interface that answers the
 * endpoints of the app's Retrofit API (ru.welleria.app.network.ApiService) and no others. Each
 * answer is computed from the request and from the in-memory [state]. Route sets register
 * themselves in [routeSets]; an unknown route gets 404.
 */
object BackendServer {
    val state = BackendState()
    val portal = PortalState()
    val gson = Gson()

    private val routes = LinkedHashMap<String, (Call) -> Reply>()
    private val routeSets = listOf<(BackendServer) -> Unit>(
        AuthRoutes::register,
        OtherAuthRoutes::register,
        PortalRoutes::register
    )
    private var server: HttpServer? = null

    init {
        routeSets.forEach { it(this) }
    }

    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes["$method $path"] = handler
    }

    /** Starts on the loopback port of the given address (the server_urls setting), once. */
    @Synchronized
    fun start(url: String) {
        if (server != null) return
        val port = URI(url).port
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Forgets every user, session, device, report, device rule and invite. */
    fun reset() {
        state.reset()
        portal.reset()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val handler = routes["${exchange.requestMethod} ${exchange.requestURI.path}"]
                ?: throw HttpError(404, "Not Found")
            synchronized(state) { handler(Call(exchange)) }
        } catch (e: HttpError) {
            Reply(e.code, mapOf("detail" to e.detail), e.headers)
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

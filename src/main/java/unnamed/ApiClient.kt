package unnamed

import android.util.Log
import ru.welleria.app.network.ApiService

/** The other version's name for the app's server connection: hands on to [NetworkClient]. */
object ApiClient {
    @JvmStatic
    fun api(): ApiService = NetworkClient.api()

    @JvmStatic
    fun currentBaseUrl(): String = NetworkClient.baseUrl()

    @JvmStatic
    fun currentEndpoint(): String = NetworkClient.currentEndpoint()

    @JvmStatic
    fun clearSession() = NetworkClient.clearSession()

    /** An external sign-in starts from the pinned server address. */
    @JvmStatic
    fun beginExternalAuth() = NetworkClient.resolveBaseUrl()

    /** An unfinished external sign-in ends: the address goes back to the pinned one. */
    @JvmStatic
    fun endExternalAuth() = NetworkClient.resetAuthState()

    /** A sign-in succeeded: the session's address is pinned, as the main login screen does. */
    @JvmStatic
    fun markAuthSucceeded() {
        val app = NetworkClient.app ?: return
        synchronized(NetworkClient.lock) {
            val url = BaseUrlRegistry.normalize(NetworkClient.currentBaseUrl)
            NetworkClient.currentBaseUrl = url
            NetworkClient.failoverActive = false
            BaseUrlRegistry.rememberWorkingUrl(app, url)
            BaseUrlRegistry.persistPinnedUrl(app, url)
            Log.i("NetworkClient", "session_pinned url=$url letter=${BaseUrlRegistry.letterOf(url)}")
        }
    }
}

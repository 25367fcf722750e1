package unnamed

import android.content.Context

/** The app's connection to its server. */
object NetworkClient {
    @JvmStatic
    var app: Context? = null

    @JvmStatic
    var currentBaseUrl: String = ""

    @JvmStatic
    fun init(context: Context) {
        app = context.applicationContext
        BaseUrlRegistry.init(context)
        currentBaseUrl = BaseUrlRegistry.urls.first()
    }

    /** The server address now in use, with its trailing slash. */
    @JvmStatic
    fun baseUrl(): String = currentBaseUrl

    @JvmStatic
    fun currentEndpoint(): String = baseUrl() + "api/"
}

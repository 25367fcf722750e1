package unnamed

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.welleria.app.network.ApiService
import java.util.concurrent.TimeUnit

/**
 * The app's connection to its server: Retrofit over OkHttp with a cookie session
 * (SessionCookieJar), and failover across the addresses of BaseUrlRegistry.
 */
object NetworkClient {
    @JvmStatic
    var app: Context? = null

    @JvmStatic
    var currentBaseUrl: String = ""

    /** Guards currentBaseUrl, failoverActive and the pinned address. */
    @JvmField
    val lock = Any()

    /** True while a failover has moved the client off its pinned address. */
    @JvmStatic
    @Volatile
    var failoverActive = false

    private var apiBaseUrl: String? = null
    private var service: ApiService? = null

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(SessionCookieJar)
            .addInterceptor { chain ->
                val ctx = app
                val request = if (ctx == null) chain.request()
                else chain.request().newBuilder().header("X-Device-Id", deviceId(ctx)).build()
                // Any successful answer counts as the last contact with the server.
                chain.proceed(request).also { if (it.isSuccessful && ctx != null) CacheService(ctx).markServerContact(System.currentTimeMillis()) }
            }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun init(context: Context) {
        app = context.applicationContext
        BaseUrlRegistry.init(context)
        currentBaseUrl = BaseUrlRegistry.urls.first()
        resolveBaseUrl()
    }

    /** The server address now in use, with its trailing slash. */
    @JvmStatic
    fun baseUrl(): String = currentBaseUrl

    @JvmStatic
    fun currentEndpoint(): String = baseUrl() + "api/"

    /** This device's id: the model with underscores for spaces, then the Android ID. */
    @JvmStatic
    fun deviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return Build.MODEL.replace(" ", "_") + "_" + (androidId ?: "unknown")
    }

    /** The API at the current address. */
    @JvmStatic
    fun api(): ApiService = synchronized(lock) {
        val base = baseUrl()
        service?.takeIf { apiBaseUrl == base } ?: Retrofit.Builder()
            .baseUrl(base)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { service = it; apiBaseUrl = base }
    }

    /** Starts from the pinned address, or the first one, and ends any failover. */
    @JvmStatic
    fun resolveBaseUrl() {
        synchronized(lock) {
            currentBaseUrl = app?.let { BaseUrlRegistry.pinnedUrl(it) } ?: BaseUrlRegistry.urls.first()
            failoverActive = false
        }
    }

    /** Moves to the next address after a network error; false when there is no other address. */
    @JvmStatic
    fun failoverAfterError(e: Exception, attempt: Int): Boolean {
        val from = baseUrl()
        val switched = switchToNextBaseUrl()
        Log.w("NetworkClient", "failover attempt=$attempt from=$from to=${baseUrl()} switched=$switched: $e")
        return switched
    }

    /** Moves to the next distinct address of the list, wrapping round; false when there is none. */
    @JvmStatic
    fun switchToNextBaseUrl(): Boolean = synchronized(lock) {
        val list = BaseUrlRegistry.urls.distinct()
        if (list.size < 2) return false
        val i = list.indexOf(BaseUrlRegistry.normalize(currentBaseUrl))
        currentBaseUrl = list[(i + 1) % list.size]
        failoverActive = true
        true
    }

    /** Drops the session cookies. */
    @JvmStatic
    fun clearSession() = SessionCookieJar.clear()

    /** Ends an unfinished sign-in attempt: the address goes back to the pinned one. */
    @JvmStatic
    fun resetAuthState() = resolveBaseUrl()

    /** Links this device to the signed-in child and stores the child's user id. */
    @JvmStatic
    suspend fun linkChildDevice(context: Context) {
        val me = api().me()
        api().linkChildDevice(me.id)
        context.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).edit()
            .putInt("inlo_user_id", me.id ?: 0)
            .putLong("inlo_user_id_updated_at_ms", System.currentTimeMillis())
            .apply()
    }

    /** Registers this device as the signed-in parent's. */
    @JvmStatic
    suspend fun linkParentDevice(context: Context) {
        api().linkParentDevice(deviceId(context))
    }
}

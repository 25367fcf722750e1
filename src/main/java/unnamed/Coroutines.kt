package unnamed

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlin.coroutines.CoroutineContext
import ru.welleria.app.network.models.CheckResponse
import ru.welleria.app.ui.lock.PolicyLockActivity
import java.lang.ref.WeakReference

/** A job that a screen cancels when it closes. */
class JobHandle {
    @JvmField val job: Job = Job()
    fun cancel(cause: CancellationException?) = job.cancel(cause)
}

/** Dispatchers.Default. */
class CoroutineContextType(context: CoroutineContext) : CoroutineContext by context

/** Dispatchers.Main. */
class CoroutineDispatcherType(context: CoroutineContext) : CoroutineContext by context

object DispatcherProvider {
    @JvmField val defaultDispatcher = CoroutineContextType(Dispatchers.Default)
}

object DispatcherHolder {
    @JvmField val dispatcher = CoroutineDispatcherType(Dispatchers.Main)
}

object CoroutineScopeBuilder {
    @JvmStatic fun build(dispatcher: CoroutineDispatcherType, job: JobHandle): CoroutineContext = dispatcher + job.job
}

object CoroutineScopesKt {
    @JvmStatic fun createJob() = JobHandle()
    @JvmStatic fun createScope(context: CoroutineContext) = AppLogSink(context)
}

/** A coroutine scope; also the app's event log. */
class AppLogSink(override val coroutineContext: CoroutineContext) : CoroutineScope {
    companion object {
        /** The latest events, oldest first, for the portal's debug info. */
        @JvmField
        val recent = ArrayDeque<String>()

        @JvmStatic
        fun log(category: String, source: String, event: String, details: String?) {
            val line = "$source: $event" + (details?.let { " ($it)" } ?: "")
            Log.i("Inlo_$category", line)
            synchronized(recent) {
                recent.addLast(line)
                if (recent.size > 50) recent.removeFirst()
            }
        }
    }
}

object CoroutineLauncher {
    // The lock screen's shared state: the screen now registered and whether it is in front, the
    // lock payload (the check that said "locked"; null means no lock), the server's message, the
    // screen preview, and the engineering work's progress, screenshot and feedback.
    @Volatile var currentLockActivity: WeakReference<PolicyLockActivity>? = null
    @Volatile var isLockActivityVisible = false
    @Volatile var currentLockPayload: CheckResponse? = null
    @Volatile var serverMessageVisible = false
    @Volatile var serverMessageText: String? = null
    @Volatile var lockPreviewJpeg: ByteArray? = null
    @Volatile var lockPreviewSetByPackage: String? = null
    @Volatile var lockEngPending = false
    @Volatile var lockEngStatusKey: String? = null
    @Volatile var lockEngScreenshot: ByteArray? = null
    @Volatile var lockEngFeedback: String? = null

    @JvmStatic
    fun launch(scope: AppLogSink, context: CoroutineContext?, block: suspend (CoroutineScope) -> Unit, mask: Int): Job =
        scope.launch { block(this) }

    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}

/** Kotlin's lazy { }. */
class LazyValue(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)

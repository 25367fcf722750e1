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
    @JvmStatic
    fun launch(scope: AppLogSink, context: CoroutineContext?, block: suspend (CoroutineScope) -> Unit, mask: Int): Job =
        scope.launch { block(this) }

    @JvmStatic
    fun checkPermission(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)
}

/** Kotlin's lazy { }. */
class LazyValue(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)

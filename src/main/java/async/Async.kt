package async

import android.media.ImageReader
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import tasks.ChainHolder

// Drains each image that reaches one of its chain holder's outputs.
class CallbackAdapter(@JvmField val holder: ChainHolder) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        reader.acquireNextImage()?.close()
    }
}

class ServiceListener(@JvmField val values: Map<Any, Any?>) {
    fun context(): ServiceListener = this

    fun lookup(key: Any): Any? = values[key]
}

object ServiceKeys {
    @JvmField
    val SESSION: Any = "session"
}

// A session whose completion handlers run once its job completes.
class SessionHandle(@JvmField val job: Job) {
    fun onCompletion(handler: (Throwable?) -> Unit) = job.invokeOnCompletion(handler)
}

class SuspendGate {
    private val done = CompletableDeferred<Unit>()

    fun isDone(): Boolean = done.isCompleted

    fun complete(value: Unit) = done.complete(value)
}

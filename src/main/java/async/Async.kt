package async

import android.media.ImageReader
import kotlinx.coroutines.CompletableDeferred
import tasks.ChainHolder

// Drains each image that reaches one of its chain holder's outputs.
class CallbackAdapter(@JvmField val holder: ChainHolder) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        reader.acquireNextImage()?.close()
    }
}

open class ServiceListener(private val values: Map<Any, Any?>) {
    fun context(): ServiceListener = this

    fun lookup(key: Any): Any? = values[key]
}

object ServiceKeys {
    @JvmField
    val SESSION: Any = "session"
}

// A session that runs its completion handlers once it completes.
open class SessionHandle {
    private val handlers = ArrayList<Runnable>()
    private var completed = false

    fun onCompletion(handler: Runnable) {
        synchronized(handlers) {
            if (!completed) {
                handlers.add(handler)
                return
            }
        }
        handler.run()
    }

    fun complete() {
        synchronized(handlers) { completed = true }
        handlers.forEach { it.run() }
    }
}

class SuspendGate {
    private val done = CompletableDeferred<Unit>()

    fun isDone(): Boolean = done.isCompleted

    fun complete(value: Unit) = done.complete(value)
}

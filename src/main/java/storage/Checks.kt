/*
 * Static helpers for main-thread checks, warnings, closing with suppressed errors, state and
 * argument checks, main and IO executors, node wiring and image reader creation.
 */
package storage

import android.os.Looper
import android.util.Log
import java.io.Closeable
import java.util.concurrent.Executor
import android.os.Handler
import android.media.ImageReader
import capture.NodeGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

object ThreadChecks {
    @JvmStatic
    fun check() {
        // Compares loopers, so any thread other than the main one fails with
        // IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}

object Runtime {
    @JvmStatic
    fun primeSetup() = ThreadChecks.check()
}

object Logger {
    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}

object ExceptionHelper {
    @JvmStatic
    fun addSuppressed(resource: Closeable?, error: Throwable) {
        try {
            // A failure while closing is attached to error as suppressed rather than thrown; a
            // null resource does nothing.
            resource?.close()
        } catch (e: Throwable) {
            error.addSuppressed(e)
        }
    }
}

object Preconditions {
    @JvmStatic
    fun checkState(msg: String, value: Boolean) {
        // The message comes first, then the condition; false throws with that message.
        if (!value) throw IllegalStateException(msg)
    }

    @JvmStatic
    fun checkArgument(msg: String, value: Boolean) {
        if (!value) throw IllegalArgumentException(msg)
    }
}

object Schedulers {
    /**
     * Each command makes a new Handler on the main looper and posts to it, so commands run on the
     * main thread in the order they were posted.
     */
    private val main = Executor { Handler(Looper.getMainLooper()).post(it) }

    @JvmStatic
    fun main(): Executor = main

    /**
     * Runs commands on the coroutine IO dispatcher's shared pool.
     */
    @JvmStatic
    fun io(): Executor = Dispatchers.IO.asExecutor()
}

object Wiring {
    @JvmStatic
    fun attach(graph: NodeGraph, node: Any?) {
        // Nodes are appended in call order, with duplicates and null kept.
        graph.nodes.add(node)
    }
}

object ReaderFactory {
    @JvmStatic
    fun create(width: Int, height: Int, format: Int, maxImages: Int): ImageReader =
        ImageReader.newInstance(width, height, format, maxImages)
}

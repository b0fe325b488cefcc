/*
 * Adapts a CompletableFuture to a listener style: the runnable runs on the given executor once the
 * future finishes, whether normally or with an error.
 */
package futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

object Futures {
    @JvmStatic
    fun wrap(future: CompletableFuture<*>) = Listenable(future)

    class Listenable(private val future: CompletableFuture<*>) {
        fun addListener(listener: Runnable, executor: Executor) {
            // The result and error are ignored, and a listener added after completion still runs.
            future.whenCompleteAsync({ _, _ -> listener.run() }, executor)
        }
    }
}

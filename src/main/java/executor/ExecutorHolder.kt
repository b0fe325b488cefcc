/*
 * Wraps an executor and forwards each command to it unchanged.
 */
package executor

import java.util.concurrent.Executor

open class ExecutorHolder(@JvmField val executor: Executor) : Executor {
    override fun execute(command: Runnable) {
        executor.execute(command)
    }
}

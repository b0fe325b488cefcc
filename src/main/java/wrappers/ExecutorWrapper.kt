/*
 * An Executor that passes every command straight to the wrapped executor.
 */
package wrappers

import java.util.concurrent.Executor

class ExecutorWrapper(@JvmField val executor: Executor) : Executor {
    override fun execute(command: Runnable) {
        executor.execute(command)
    }
}

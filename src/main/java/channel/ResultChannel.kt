/*
 * Links replies into a chain. Errors pass down to the next channel, while success is handed to a
 * dispatcher task built with kind 1 and this channel.
 */
package channel

import app.task.TaskDispatcher

// The reply to one call; one with a next hands its reply on, the end of a chain is the caller's.
open class ResultChannel(@JvmField val next: ResultChannel? = null) {
    open fun success(value: Any?) {
        TaskDispatcher(1, this, value).run()
    }

    open fun error(code: String, message: String?, details: Any?) {
        // Requires a next channel: !! throws NullPointerException at a chain's end unless a
        // subclass overrides this.
        next!!.error(code, message, details)
    }
}

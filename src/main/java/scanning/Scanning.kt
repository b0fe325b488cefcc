/*
 * Routes scan results to the host. A callback checks that it is still current, then sends through
 * its session's messenger with the session's call id. Errors are built as maps.
 */
package scanning

import java.util.concurrent.atomic.AtomicBoolean
import reference.ScanReference

// The host's link to the scanning call: results and errors are sent for a call id.
interface ScanMessenger {
    fun sendResult(callId: Long, result: Any?)

    fun sendError(callId: Long, error: Any?)
}

open class ScanErrorFactory {
    /**
     * A null message or null details are kept as null map values.
     */
    fun createError(code: String, message: String?, details: Any?): Any =
        mapOf("code" to code, "message" to message, "details" to details)
}

open class ScanSession(@JvmField val messenger: ScanMessenger, @JvmField val callId: Long, @JvmField val errorFactory: ScanErrorFactory)

open class ScanCallback(@JvmField val reference: ScanReference) {
    @JvmField
    val cancelled = AtomicBoolean()

    // Delivered only while this callback is not cancelled and is still the one its reference holds.
    fun onResult(result: Any?) {
        // Compared by identity, so replacing the reference's callback silences the old one even if
        // it is not cancelled. For example, after holder.set(newCb), oldCb.onResult sends nothing.
        if (!cancelled.get() && reference.holder.get() === this) {
            val session = reference.session
            session.messenger.sendResult(session.callId, result)
        }
    }
}

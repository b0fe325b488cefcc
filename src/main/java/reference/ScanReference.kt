/*
 * Pairs a scan session with the callback currently allowed to deliver its results.
 */
package reference

import java.util.concurrent.atomic.AtomicReference
import scanning.ScanSession

open class ScanReference(@JvmField val session: ScanSession) {
    @JvmField
    val holder = AtomicReference<Any?>()
}

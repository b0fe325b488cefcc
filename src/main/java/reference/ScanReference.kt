package reference

import java.util.concurrent.atomic.AtomicReference

open class ScanReference(@JvmField val session: Any?) {
    @JvmField
    val holder = AtomicReference<Any?>()
}

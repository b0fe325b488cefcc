// Stands for androidx.lifecycle as the host app ships it: LiveData's observer list, its observer wrappers and a task.
package androidx.lifecycle

import android.os.Looper
import observer.ObserverMap

open class LiveData {
    @JvmField
    val mObservers = ObserverMap()

    fun removeObserver(observer: Observer) {
        assertMainThread("removeObserver")
        val node = mObservers.get(observer) ?: return
        if (node.previous == null) mObservers.head = node.next else node.previous!!.next = node.next
        if (node.next == null) mObservers.tail = node.previous else node.next!!.previous = node.previous
        mObservers.size--
        (node.value as ObserverWrapper).activeStateChanged(false)
    }

    companion object {
        @JvmStatic
        fun assertMainThread(methodName: String) {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Cannot invoke $methodName on a background thread" }
        }
    }

    abstract class ObserverWrapper {
        @JvmField
        var active = false

        fun activeStateChanged(newActive: Boolean) {
            // This stub only sets the flag; androidx also skips unchanged states, updates the
            // active observer count and dispatches the value on activation.
            active = newActive
        }
    }

    class AlwaysActiveObserver(@JvmField val liveData: LiveData, @JvmField val observer: Observer) : ObserverWrapper()

    open class LifecycleBoundObserver : ObserverWrapper()
}

interface Observer

open class c0_2(private val task: Runnable) {
    fun run() = task.run()
}

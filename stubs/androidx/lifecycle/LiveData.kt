// Stands for androidx.lifecycle as the host app ships it: LiveData's observer list, its observer wrappers and a task.
package androidx.lifecycle

import android.os.Looper
import observer.ObserverMap

open class LiveData {
    @JvmField
    val mObservers = ObserverMap()

    fun removeObserver(observer: a0_2) {
        assertMainThread("removeObserver")
        val node = mObservers.get(observer) ?: return
        if (node.previous == null) mObservers.head = node.next else node.previous!!.next = node.next
        if (node.next == null) mObservers.tail = node.previous else node.next!!.previous = node.previous
        mObservers.size--
        (node.value as y_2).a(false)
    }

    companion object {
        @JvmStatic
        fun assertMainThread(methodName: String) {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Cannot invoke $methodName on a background thread" }
        }
    }
}

interface a0_2

abstract class y_2 {
    @JvmField
    var active = false

    fun a(newActive: Boolean) {
        active = newActive
    }
}

class w_2(@JvmField val liveData: LiveData, @JvmField val observer: a0_2) : y_2()

open class x_2 : y_2()

open class c0_2(private val task: Runnable) {
    fun run() = task.run()
}

/*
 * A doubly linked list used as an insertion-ordered map from observers to their wrappers.
 */
package observer

open class ObserverNode(@JvmField val key: Any?, @JvmField val value: Any?) {
    @JvmField
    var next: ObserverNode? = null

    @JvmField
    var previous: ObserverNode? = null
}

// A linked map of observers to their wrappers, in the order they were added.
open class ObserverMap {
    @JvmField
    var head: ObserverNode? = null

    @JvmField
    var tail: ObserverNode? = null

    @JvmField
    var size = 0

    fun get(key: Any?): ObserverNode? {
        var node = head
        // A linear search comparing keys with equals; it costs time proportional to size and
        // returns null for a missing key.
        while (node != null && node.key != key) node = node.next
        return node
    }
}

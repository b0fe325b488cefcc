/*
 * Wraps a collection of items as given, without copying it.
 */
package snapshot

open class CoreSnapshot(@JvmField val items: Collection<Any?>)

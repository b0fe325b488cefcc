/*
 * An empty open class with no state or behavior.
 */
package sources

open class LockSource

/*
 * An empty open class with no state or behavior.
 */
package groups

open class GroupHolder

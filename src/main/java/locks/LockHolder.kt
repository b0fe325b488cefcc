/*
 * Carries a single int state.
 */
package locks

class LockHolder(@JvmField val state: Int)

/*
 * Carries a single int kind.
 */
package loader

class LibraryInfo(@JvmField val kind: Int)

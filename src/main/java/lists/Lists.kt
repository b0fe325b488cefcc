/*
 * Makes a read-only copy of a list, so later changes to the source are not seen.
 */
package lists

import java.util.Collections

object Lists {
    @JvmStatic
    fun <T> of(list: List<T>): List<T> = Collections.unmodifiableList(ArrayList(list))
}

package maps

import pair.MapEntry

object MapUtils {
    @JvmStatic
    fun of(vararg entries: MapEntry): Map<Any?, Any?> {
        val map = LinkedHashMap<Any?, Any?>()
        for (entry in entries) map[entry.key] = entry.value
        return map
    }
}

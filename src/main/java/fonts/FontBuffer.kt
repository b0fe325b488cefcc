/*
 * Finds where a field of a flat table lives, with 0 meaning the field is absent.
 */
package fonts

import java.nio.ByteBuffer

// A table in font metadata: a vtable of 16-bit field offsets is found at position minus the int there.
class FontBuffer(@JvmField val buffer: ByteBuffer, @JvmField val position: Int) {
    fun fieldOffset(field: Int): Int {
        val vtable = position - buffer.getInt(position)
        // field is a byte offset into the vtable and must be below its first short. For example,
        // with first short 8, field 6 reads the short at vtable+6, while field 16 gives 0.
        return if (field < buffer.getShort(vtable)) buffer.getShort(vtable + field).toInt() else 0
    }
}

/*
 * Builds a codepoint trie from font metadata held in a byte buffer. A glyph reference finds its
 * entry in the root's metadata list, and insertion walks that entry's codepoint vector, one
 * element per trie level.
 */
package glyphs

import fonts.FontBuffer
import storage.MultiTask

// Entry index of the metadata list (field 6) of the holder's font metadata.
class GlyphRef(@JvmField val holder: MultiTask, @JvmField val index: Int) {
    fun metadata(): FontBuffer {
        val root = holder.primary as FontBuffer
        val field = root.fieldOffset(6) + root.position
        // field holds an offset to the vector. Adding it reaches the vector's length int, 4 skips
        // that int, and each element takes 4 bytes. For example, index 2 reads at vector+4+8.
        val element = field + root.buffer.getInt(field) + 4 + index * 4
        // The element stores an offset relative to itself, so the table starts at element plus
        // that int.
        return FontBuffer(root.buffer, element + root.buffer.getInt(element))
    }
}

// A trie over codepoint sequences; the node at the end of an entry's codepoints holds its glyph.
class CodepointMap(size: Int) {
    @JvmField
    val children = HashMap<Int, CodepointMap>(size)

    @JvmField
    var glyph: GlyphRef? = null

    fun put(glyph: GlyphRef, start: Int, end: Int) {
        val table = glyph.metadata()
        val field = table.fieldOffset(16) + table.position
        // Reads codepoint number start from the vector at field 16, walked the same way metadata()
        // walks field 6.
        val codepoint = table.buffer.getInt(field + table.buffer.getInt(field) + 4 + start * 4)
        // Entries that share a prefix reuse the same children; a new node starts sized for one
        // child.
        val child = children.getOrPut(codepoint) { CodepointMap(1) }
        // end is inclusive. put(g, 0, 1) descends two levels and stores g on the node reached by
        // the second codepoint.
        if (start < end) child.put(glyph, start + 1, end) else child.glyph = glyph
    }
}

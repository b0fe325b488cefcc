// Stands for the Flutter engine's accessibility string attributes: a range, its type, and a locale's language tag.
package io.flutter.view

open class t_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Type) {
    enum class Type { SPELLOUT, LOCALE }
}

class r_2(a: Int, b: Int, @JvmField val d: String) : t_2(a, b, Type.LOCALE)

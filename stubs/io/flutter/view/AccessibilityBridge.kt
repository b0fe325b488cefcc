// Stands for the Flutter engine's accessibility string attributes: a range, its type, and a locale's language tag.
package io.flutter.view

class AccessibilityBridge {
    open class StringAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: StringAttributeType)

    class LocaleStringAttribute(start: Int, end: Int, @JvmField val locale: String) :
        StringAttribute(start, end, StringAttributeType.LOCALE)

    enum class StringAttributeType { SPELLOUT, LOCALE }
}

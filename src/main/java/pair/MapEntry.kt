package pair

class MapEntry(@JvmField val key: Any?, @JvmField val value: Any?)

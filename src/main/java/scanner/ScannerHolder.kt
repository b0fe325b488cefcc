package scanner

open class ScannerHolder {
    @JvmField
    var callback: Any? = null
}

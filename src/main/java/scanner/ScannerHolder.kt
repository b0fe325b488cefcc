/*
 * Holds the current scan callback, which is null until set.
 */
package scanner

import scanning.ScanCallback

open class ScannerHolder {
    @JvmField
    var callback: ScanCallback? = null
}

/*
 * Holds the reply channel of a barcode call that has not been answered yet.
 */
package barcode

import channel.ResultChannel

open class BarcodePlugin {
    @JvmField
    var pendingResult: ResultChannel? = null
}

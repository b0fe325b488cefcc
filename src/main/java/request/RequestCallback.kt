/*
 * Keeps the result given to it for a surface request; a later accept overwrites an earlier one.
 */
package request

import surface.RequestResult
import surface.SurfaceRequest

class RequestCallback(@JvmField val kind: Int, @JvmField val session: Any?, @JvmField val request: SurfaceRequest) {
    @JvmField
    var result: RequestResult? = null

    fun accept(result: RequestResult) {
        this.result = result
    }
}

/*
 * A callback contract that receives camera results.
 */
package state

interface CameraStateCallback {
    fun onResult(result: CameraResult)
}

open class CameraResult

/*
 * Small holders used while wiring capture outputs: a capture callback wrapper, quirk flags, a list
 * of graph nodes, a per-slot handler tag, and a runnable that frees a slot's reader.
 */
package capture

import android.hardware.camera2.CameraCaptureSession
import imaging.OutputWrapper
import tasks.ChainHolder

open class CameraCaptureCallback(@JvmField val delegate: CameraCaptureSession.CaptureCallback)

class QuirkHolder {
    @JvmField
    var quirks: Any? = null

    @JvmField
    var incorrectJpegMetadata = false
}

class NodeGraph {
    @JvmField
    val nodes: MutableList<Any?> = ArrayList()
}

// A surface slot's handler; kind 0 plain readers, 1 the alternate reader, 2 the second slot.
class CameraOpener(@JvmField val kind: Int, @JvmField val holder: ChainHolder)

// Releases its slot's output once that slot's surface has terminated.
class SlotCallback(@JvmField val output: OutputWrapper?, @JvmField val slot: Int) : Runnable {
    override fun run() {
        // Nothing is closed when the output is null. Closing the reader also invalidates the
        // surface it provided.
        output?.holder?.reader?.close()
    }
}

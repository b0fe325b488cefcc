/*
 * Bridges one messenger channel to its listener. The incoming buffer is decoded with the channel's
 * codec, and the listener's answer is encoded with that same codec before it goes back through the
 * binary reply.
 */
package adapters

import java.io.Serializable
import java.nio.ByteBuffer
import messaging.Callback
import messaging.Codec
import messaging.ListenerFn
import storage.MultiTask

// Decodes a message for the channel's listener, and encodes the listener's answer for the binary reply.
class ListenerAdapter(@JvmField val channel: MultiTask, @JvmField val listener: ListenerFn, @JvmField val kind: Int, @JvmField val flag: Boolean) {
    fun onMessage(message: ByteBuffer?, reply: Callback) {
        // The codec is read from the channel's tertiary slot, so that slot must hold a Codec or
        // the cast throws.
        val codec = channel.tertiary as Codec
        listener.onMessage(codec.decode(message), object : Callback {
            override fun reply(value: Any?) {
                // The answer must be Serializable or null, or the cast fails before anything is
                // encoded.
                reply.reply(codec.encode(value as Serializable?))
            }
        })
    }
}

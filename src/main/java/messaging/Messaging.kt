/*
 * Defines the message path between the host and its handlers. Values are serialized by Codec into
 * byte buffers, replies to sent messages come back through WriteCallback, and incoming buffers
 * reach listeners through an adapter. Both the adapter and WriteCallback read the codec from the
 * channel's tertiary slot, so the two directions share one encoding.
 */
package messaging

import adapters.ListenerAdapter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import queues.MetaGate
import storage.MultiTask

// The host's messenger: sends encoded messages on named channels and delivers incoming ones to handlers.
interface Writer {
    fun send(name: String?, message: ByteBuffer?, callback: WriteCallback?)

    fun setHandler(name: String?, handler: ListenerAdapter?)

    fun setHandlerOnQueue(name: String?, handler: ListenerAdapter?, gate: MetaGate)
}

// A reply to a message.
interface Callback {
    fun reply(value: Any?)
}

// Receives a channel's decoded messages, with a way to answer each.
interface ListenerFn {
    fun onMessage(message: Any?, reply: Callback)
}

// Encodes values with Java serialization.
open class Codec {
    fun encode(value: Serializable?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which flushes it, before the bytes are taken out. A null value is
        // encoded too and decodes back to null.
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decode(message: ByteBuffer?): Any? {
        if (message == null) return null
        // Reads from the current position to the limit, consuming the buffer. An empty remainder
        // makes the ObjectInputStream constructor throw EOFException.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}

// Decodes the reply to a sent message with the channel's codec and gives it to the callback.
class WriteCallback(@JvmField val kind: Int, @JvmField val channel: MultiTask, @JvmField val callback: Callback) {
    fun reply(reply: ByteBuffer?) {
        // A null reply decodes to null, so the callback receives null.
        callback.reply((channel.tertiary as Codec).decode(reply))
    }
}

// A DNS server on loopback: answers the one query it gets with an A record for 127.0.0.1, then stops.
package socket

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class DnsServer : Thread() {
    @JvmField
    val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())

    @JvmField
    @Volatile
    var answer: ByteArray? = null

    init {
        socket.soTimeout = 5000
        isDaemon = true
        start()
    }

    override fun run() {
        socket.use {
            val packet = DatagramPacket(ByteArray(512), 512)
            runCatching { it.receive(packet) }.onFailure { return }
            val reply = packet.data.copyOf(packet.length) + byteArrayOf(-64, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1)
            reply[2] = -127
            reply[3] = -128
            reply[7] = 1
            answer = reply
            it.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }
}

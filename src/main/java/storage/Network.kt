/*
 * Filters and forwards DNS queries. A query's name is read from its wire form and checked against
 * an allowed set. Queries are sent over UDP to the network's first DNS server, and the reply bytes
 * are returned. NetworkProvider keeps the connectivity manager that resolve uses to find that
 * server.
 */
package storage

import android.net.ConnectivityManager
import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

object NetworkPolicy {
    // The port of the network's DNS server; a test or run points it at its own server.
    @JvmField
    var dnsPort = 53

    @JvmStatic
    fun isAllowed(query: ByteArray, allowed: Set<*>): Boolean {
        val name = StringBuilder()
        // The name starts right after the 12-byte DNS header.
        var pos = 12
        while (pos < query.size && query[pos].toInt() != 0) {
            // Each label is a length byte followed by that many bytes; and 0xff keeps lengths
            // above 127 positive.
            val length = query[pos].toInt() and 0xff
            if (name.isNotEmpty()) name.append('.')
            // The length is clipped to the bytes left, so a cut-off label gives a shorter name.
            // For example, the bytes 1 'a' 1 'b' 0 give "a.b".
            name.append(String(query, pos + 1, minOf(length, query.size - pos - 1), Charsets.US_ASCII))
            pos += length + 1
        }
        // The name is lowercased before lookup, so the set must hold lowercase names to match.
        return allowed.contains(name.toString().lowercase())
    }

    @JvmStatic
    fun resolve(network: Network, query: ByteArray, allowed: Set<*>): ByteArray {
        // Uses the manager saved by getNetwork, so getNetwork must run first; an empty DNS server
        // list makes the index throw.
        val server = NetworkProvider.connectivity!!.getLinkProperties(network)!!.dnsServers[0]
        DatagramSocket().use { socket ->
            network.bindSocket(socket)
            // receive waits at most 2000 ms, then throws SocketTimeoutException.
            socket.soTimeout = 2000
            socket.connect(InetSocketAddress(server, dnsPort))
            socket.send(DatagramPacket(query, query.size))
            // A reply longer than 4096 bytes is cut to 4096.
            val packet = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(packet)
            // Trims the buffer to the bytes actually received.
            return packet.data.copyOf(packet.length)
        }
    }
}

object NetworkProvider {
    // The manager the last network came from; resolve asks it for that network's DNS server.
    @JvmField
    var connectivity: ConnectivityManager? = null

    @JvmStatic
    fun getNetwork(source: Any?): Network? = (source as ConnectivityManager).also { connectivity = it }.activeNetwork
}

// A client of the LocalSocketServer: its uid, the bytes and descriptors it sends, the bytes it gets back.
package socket

import android.net.Credentials
import android.net.LocalSocket
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor

class PeerSocket(private val uid: Int, sent: ByteArray, private val descriptors: Array<FileDescriptor>?) : LocalSocket() {
    @JvmField
    val input = ByteArrayInputStream(sent)

    @JvmField
    val output = ByteArrayOutputStream()

    @JvmField
    var closed = false

    /**
     * This stub ignores the timeout; LocalSocket's setSoTimeout applies it to the socket's reads.
     */
    override fun setSoTimeout(n: Int) {}

    override fun getPeerCredentials() = Credentials(0, uid, uid)

    override fun getInputStream() = input

    override fun getOutputStream() = output

    override fun getAncillaryFileDescriptors() = descriptors

    override fun close() {
        closed = true
    }
}

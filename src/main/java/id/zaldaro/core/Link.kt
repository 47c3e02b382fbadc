/*
 * Wraps a peer connection's streams together with what closes them and a read-timeout setter, so
 * socket and relay connections are handled alike; only relay links set viaRelay.
 */
package id.zaldaro.core

import id.zaldaro.core.relay.RelayConnection
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/** One connection to a peer, whatever carries it. */
class Link(
    val input: InputStream,
    val output: OutputStream,
    val closeable: Closeable,
    val viaRelay: Boolean = false,
    val viaNearby: Boolean = false,
    private val readTimeout: (Long) -> Unit = {},
) {
    // Calls the setter captured at construction; the default does nothing, so such links ignore
    // timeouts.
    fun setReadTimeout(ms: Long) = readTimeout(ms)

    companion object {
        fun of(socket: Socket) = Link(socket.getInputStream(), socket.getOutputStream().buffered(), socket) {
            socket.soTimeout = it.toInt()
        }

        fun of(connection: RelayConnection) =
            Link(connection.input, connection.output, connection, viaRelay = true) { connection.readTimeoutMs = it }
    }
}

/*
 * Finds peers on the local network by UDP broadcast and describes how this node can be reached.
 * LanDiscovery runs two coroutines on one socket bound to PORT. One parses incoming beacons into a
 * table keyed by fingerprint, holding each peer's last sighting. The other sends this node's
 * announcement every interval. Both call publish, which drops stale entries and pushes a
 * name-sorted list to peers. stop closes the socket and clears the table, and a later start binds
 * a fresh socket.
 */
package id.zaldaro.core.discovery

import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.protocol.FrameCodec
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/** What a node says about itself in each beacon. */
@Serializable
data class Announcement(val deviceName: String, val platform: String, val publicKeyBase64: String, val port: Int)

/**
 * The fingerprint comes from the announced key, so a device heard from a new host replaces its old
 * entry.
 */
data class Peer(val name: String, val host: String, val port: Int, val fingerprint: String)

/** What a QR code carries to reach this node directly or through its relay room. */
class PairingInfo(
    val name: String,
    val publicKey: ByteArray,
    val port: Int,
    val addresses: List<String>,
    val relayUrl: String?,
    val room: String?,
)

/** Where beacons go: the system property `zaldaro.broadcast`, else the LAN broadcast. */
internal fun broadcastAddress(): InetAddress =
    InetAddress.getByName(System.getProperty("zaldaro.broadcast", "255.255.255.255"))

/** This machine's IPv4 addresses; loopback only when beacons stay on this machine. */
fun localIpv4Addresses(): List<String> {
    if (broadcastAddress().isLoopbackAddress) return listOf("127.0.0.1")
    return NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .map { it.hostAddress }
}

/**
 * Finds peers by UDP beacons: every [intervalMs] each node broadcasts its [announcement] on
 * [PORT]; a peer not heard from for [expiryMs] is dropped. Our own beacons are ignored.
 */
class LanDiscovery(
    private val scope: CoroutineScope,
    private val announcement: () -> Announcement,
    private val intervalMs: Long = 1_000,
    private val expiryMs: Long = 4_000,
) {
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers.asStateFlow()
    /**
     * Maps each fingerprint to its peer and the time it was last heard; both coroutines touch it,
     * so it is guarded by its own monitor.
     */
    private val lastSeen = HashMap<String, Pair<Peer, Long>>()
    private var socket: DatagramSocket? = null
    private var jobs = emptyList<Job>()

    fun start() {
        // A second start while running does nothing.
        if (socket != null) return
        val s = DatagramSocket(null).apply {
            // reuseAddress must be set before binding, which is why the socket is created unbound.
            reuseAddress = true
            broadcast = true
            bind(InetSocketAddress(PORT))
        }
        socket = s
        val target = broadcastAddress()
        jobs = listOf(
            scope.launch(Dispatchers.IO) {
                val buffer = ByteArray(2048)
                while (isActive) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    // A closed socket makes receive throw, which ends the loop; closing the socket
                    // is how stop ends this receiver.
                    runCatching { s.receive(packet) }.getOrNull() ?: break
                    val a = runCatching {
                        FrameCodec.json.decodeFromString(Announcement.serializer(), String(packet.data, 0, packet.length))
                    }.getOrNull() ?: continue
                    // Skips beacons that carry our own key, since our own broadcasts arrive here
                    // too, and beacons with no usable port.
                    if (a.publicKeyBase64 == announcement().publicKeyBase64 || a.port <= 0) continue
                    val key = runCatching { Base64.getDecoder().decode(a.publicKeyBase64) }.getOrNull() ?: continue
                    // The host is the packet's sender address, not anything the announcement
                    // claims; names are capped at 64 characters.
                    val peer = Peer(a.deviceName.take(64), packet.address.hostAddress, a.port, fingerprintOf(key))
                    synchronized(lastSeen) { lastSeen[peer.fingerprint] = peer to System.currentTimeMillis() }
                    publish()
                }
            },
            scope.launch(Dispatchers.IO) {
                while (isActive) {
                    val bytes = FrameCodec.json.encodeToString(Announcement.serializer(), announcement()).toByteArray()
                    runCatching { s.send(DatagramPacket(bytes, bytes.size, target, PORT)) }
                    // Publishing after each send ages out silent peers even when no beacons
                    // arrive.
                    publish()
                    delay(intervalMs)
                }
            },
        )
    }

    private fun publish() {
        val now = System.currentTimeMillis()
        _peers.value = synchronized(lastSeen) {
            // With expiryMs 4000, a peer last heard 4001 ms ago is removed, while one heard
            // exactly 4000 ms ago stays.
            lastSeen.values.removeIf { now - it.second > expiryMs }
            lastSeen.values.map { it.first }.sortedBy { it.name.lowercase() }
        }
    }

    fun stop() {
        // Cancelling does not interrupt a blocking receive; closing the socket on the next line
        // does.
        jobs.forEach { it.cancel() }
        socket?.close()
        socket = null
        synchronized(lastSeen) { lastSeen.clear() }
        _peers.value = emptyList()
    }

    companion object {
        const val PORT = 41831
    }
}

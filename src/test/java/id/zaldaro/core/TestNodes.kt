/*
 * Fixtures for the node tests. MemorySinks keeps received files in a map, BytesSource feeds fixed
 * bytes with optional delays, and TestNodes starts nodes on one IO scope and stops them together.
 * The extension functions build a peer for a node, pick a transfer row, poll a condition against a
 * deadline and wait for the first pending offer.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.discovery.Peer
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.transfer.FileSink
import id.zaldaro.core.transfer.FileSinkFactory
import id.zaldaro.core.transfer.FileSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Received files by name, kept in memory. */
class MemorySinks : FileSinkFactory {
    val stored = ConcurrentHashMap<String, ByteArray>()

    /**
     * Each file gets its own buffer. commit copies it into stored under the file name, so a later
     * file of the same name overwrites it, and returns mem: plus the name as the location.
     */
    override fun create(meta: FileMeta) = object : FileSink {
        override val output = ByteArrayOutputStream()
        override fun commit(): String = "mem:${meta.name}".also { stored[meta.name] = output.toByteArray() }
        // Abort keeps nothing, so an aborted file never appears in stored.
        override fun abort() {}
    }
}

/** Bytes to send; [pauseMs] slows each read so that a test can act mid-transfer. */
class BytesSource(name: String, val bytes: ByteArray, private val pauseMs: Long = 0) : FileSource {
    override val meta = FileMeta(name, bytes.size.toLong())
    override fun open(): InputStream = object : ByteArrayInputStream(bytes) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Each array read sleeps, then returns at most 16 KiB, so 400000 bytes with pauseMs 20
            // take 25 reads, about 500 ms; single-byte reads are not slowed.
            Thread.sleep(pauseMs)
            return super.read(b, off, minOf(len, 16 * 1024))
        }
    }
}

/**
 * The generator is seeded with the size, so the same size always gives the same bytes.
 */
fun randomBytes(size: Int) = Random(size).nextBytes(size)

/** Nodes on 127.0.0.1 for one test, all stopped by [close]. */
class TestNodes : AutoCloseable {
    // SupervisorJob keeps one failing child from cancelling the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val nodes = mutableListOf<ZaldaroNode>()

    // Arguments reach ZaldaroNode by position, so their order must follow its constructor.
    fun node(
        name: String,
        sinks: MemorySinks = MemorySinks(),
        discovery: Boolean = false,
        relayUrl: String? = null,
        decisionTimeoutMs: Long = 10_000,
        resumeTimeoutMs: Long = 60_000,
        trustStore: TrustStore = MemoryTrustStore(),
        preferredPort: Int = 0,
    ) = ZaldaroNode(
        DeviceIdentity(KeyPair.generate()), name, "test", sinks, scope, preferredPort, decisionTimeoutMs,
        resumeTimeoutMs, discovery, relayUrl, trustStore,
    ).also { nodes += it; it.start() }

    override fun close() {
        // Nodes stop before the scope is cancelled.
        nodes.forEach { it.stop() }
        scope.cancel()
    }
}

fun ZaldaroNode.asPeer() = Peer(deviceName, "127.0.0.1", port, fingerprint)

/**
 * With no id this returns the first row in the list; when nothing matches, first throws
 * NoSuchElementException.
 */
fun ZaldaroNode.row(id: String? = null) = transfers.value.first { id == null || it.id == id }

/**
 * Polls every 10 ms. The condition is checked before the deadline, and check throws
 * IllegalStateException once the deadline passes.
 */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/**
 * Returns the first pending offer without removing it; it stays listed until its answer is
 * processed.
 */
fun ZaldaroNode.awaitOffer() = run {
    waitFor("an offer") { pendingOffers.value.isNotEmpty() }
    pendingOffers.value.first()
}

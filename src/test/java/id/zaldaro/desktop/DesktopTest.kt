/*
 * Exercises the desktop wiring: nodes made by createNode from a Settings directory, persistence
 * across restarts, and an end-to-end send of a disk file through a relay short code. Every node
 * built by copy is registered in started and stopped by close, before the scope is cancelled and
 * the stub closed. The second test ends by invoking offerAction, RejectOffer and pendingOfferBlock
 * as the buttons would.
 */
package id.zaldaro.desktop

import id.zaldaro.core.TransferStatus
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.awaitOffer
import id.zaldaro.core.row
import id.zaldaro.core.waitFor
import id.zaldaro.relay.RelayStub
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class DesktopTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val started = mutableListOf<ZaldaroNode>()
    private val stub = RelayStub().start()

    /**
     * Each copy reads its name, relay URL and trust lists from the given directory and starts at
     * once.
     */
    private fun copy(dir: File) = createNode(dir, Settings(dir), scope).also { started += it; it.start() }

    @AfterTest
    fun close() {
        started.forEach { it.stop() }
        scope.cancel()
        stub.close()
    }

    @Test
    fun `name, relay URL and trust lists carry over to the next start`() {
        val dir = Files.createTempDirectory("zaldaro").toFile()
        // The settings are written before the node is made, so createNode must read them back.
        Settings(dir).apply {
            deviceName = "Laptop Budi"
            relayUrl = stub.url
        }
        // The other copy only supplies a real public key to block.
        val other = copy(Files.createTempDirectory("zaldaro").toFile())
        val first = copy(dir)
        assertEquals("Laptop Budi", first.deviceName)
        assertEquals(stub.url, first.relayUrl)
        val key = other.pairingInfo().publicKey
        first.block(key, "Lain")
        first.stop()
        // A fresh node on the same directory sees the block saved by the first one.
        assertEquals(listOf("Lain"), copy(dir).blocked.value.map { it.name })
    }

    @Test
    fun `a file from disk reaches the other copy's downloads through a short code`() {
        val receiverDir = Files.createTempDirectory("zaldaro").toFile()
        Settings(receiverDir).relayUrl = stub.url
        val receiver = copy(receiverDir)
        // Waits for relay hosting so that a short code can be made.
        waitFor("online") { receiver.relayState.value.status.name == "Online" }
        val sender = copy(Files.createTempDirectory("zaldaro").toFile().also { Settings(it).relayUrl = stub.url })
        val file = File.createTempFile("laporan", ".txt").apply { writeText("isi laporan") }
        val target = resolveSendTarget(sender, newShortCode(receiver).code)!!
        sender.send(target, listOf(LocalFileSource(file)))
        val offer = receiver.awaitOffer()
        offer.accept()
        waitFor("stored") { receiver.row().status == TransferStatus.Completed }
        // Received files land in downloads under the receiver's directory and keep the sender's
        // file name.
        assertEquals("isi laporan", File(receiverDir, "downloads/${file.name}").readText())

        // The row's trust action, then the offer buttons: reject and block.
        offerAction(receiver.row().peerPublicKey, receiver, receiver.row())()
        assertEquals(listOf(sender.fingerprint), receiver.trusted.value.map { it.fingerprint })
        val rejected = sender.send(target, listOf(LocalFileSource(file)))
        // RejectOffer and pendingOfferBlock return actions, and calling one answers the pending
        // offer.
        RejectOffer(receiver.awaitOffer())()
        waitFor("rejected") { sender.row(rejected).status == TransferStatus.Rejected }
        val blocked = sender.send(target, listOf(LocalFileSource(file)))
        pendingOfferBlock(receiver.awaitOffer())()
        waitFor("blocked") { sender.row(blocked).status == TransferStatus.Rejected }
        assertEquals(listOf(sender.fingerprint), receiver.blocked.value.map { it.fingerprint })
    }
}

package id.zaldaro.core

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class NodeTest {
    @Test
    fun `starts on the preferred port or a free one and stop closes everything`() = TestNodes().use { n ->
        val free = ServerSocket(0).use { it.localPort }
        val a = n.node("A", preferredPort = free)
        val b = n.node("B", preferredPort = free)
        assertEquals(free, a.port)
        assertTrue(b.port > 0 && b.port != free)
        // 400000 bytes read 16 KiB at a time with 20 ms pauses take at least half a second, so the
        // transfer is still running when A stops.
        b.send(SendTarget.from(a.asPeer()), listOf(BytesSource("slow.bin", randomBytes(400_000), pauseMs = 20)))
        a.awaitOffer().accept()
        waitFor("data") { a.row().status == TransferStatus.Transferring }
        a.stop()
        assertEquals(0, a.port)
        // A socket closed while a thread waits in accept shuts only once that thread wakes.
        waitFor("the port closed") { runCatching { Socket("127.0.0.1", free).close() }.isFailure }
        // The sender sees the drop as a message on its row, which shows that stop closes live
        // connections and not only the listener.
        waitFor("the live connection drops") { b.row().message?.startsWith("Koneksi terputus") == true }
    }

    @Test
    fun `nodes find each other by LAN beacons and a stopped node drops out`() = TestNodes().use { n ->
        val a = n.node("Alpha", discovery = true)
        val b = n.node("Beta", discovery = true)
        waitFor("peers") {
            // Beacons arrive independently, so the test waits until each node sees the other.
            a.peers.value.any { it.fingerprint == b.fingerprint } && b.peers.value.any { it.fingerprint == a.fingerprint }
        }
        assertEquals(b.asPeer().copy(name = "Beta"), a.peers.value.first { it.fingerprint == b.fingerprint })
        // A node never lists itself from its own beacons.
        assertTrue(a.peers.value.none { it.fingerprint == a.fingerprint })
        b.stop()
        // The stopped node leaves the list only once its entry expires, hence the wait.
        waitFor("Beta expires") { a.peers.value.none { it.fingerprint == b.fingerprint } }
    }

    @Test
    fun `sends several files, one empty, intact on both sides`() = TestNodes().use { n ->
        val sinks = MemorySinks()
        val a = n.node("A")
        val b = n.node("B", sinks)
        val files = listOf(BytesSource("a.bin", randomBytes(300_000)), BytesSource("empty.txt", ByteArray(0)), BytesSource("c.txt", "halo".toByteArray()))
        val id = a.send(a.targetFor(b.asPeer()), files)
        val offer = b.awaitOffer()
        // The receiver's row stays waiting until the offer is answered.
        assertEquals(TransferStatus.WaitingForAccept, b.row().status)
        // The sender gets its code during the handshake, so the test waits for it. Both sides and
        // the offer must then show the same code.
        waitFor("sender's code") { a.row(id).verificationCode != null }
        assertEquals(a.row(id).verificationCode, b.row().verificationCode)
        assertEquals(offer.offer.verificationCode, b.row().verificationCode)
        offer.accept()
        waitFor("completed") { a.row(id).status == TransferStatus.Completed && b.row().status == TransferStatus.Completed }
        // Every file, including the empty one, arrives byte for byte under its own name.
        files.forEach { assertContentEquals(it.bytes, sinks.stored[it.meta.name]) }
        for (row in listOf(a.row(id), b.row())) {
            assertEquals(row.total, row.transferred)
            // Each row has one location per file, three on each side.
            assertEquals(3, row.locations.size)
            assertNotNull(row.startedAt)
            assertNotNull(row.finishedAt)
        }
        // MemorySinks.commit returns mem: plus the name, so this location proves the empty file
        // was committed too.
        assertEquals("mem:empty.txt", b.row().locations[1])
    }

    @Test
    fun `offers are rejected, blocked, trusted or time out`() = TestNodes().use { n ->
        val a = n.node("A")
        // A 700 ms decision timeout lets an unanswered offer expire within the test.
        val b = n.node("B", decisionTimeoutMs = 700)
        val file = listOf(BytesSource("x.txt", "x".toByteArray()))

        val rejected = a.send(a.targetFor(b.asPeer()), file)
        b.awaitOffer().reject()
        waitFor("rejected") { a.row(rejected).status == TransferStatus.Rejected && b.row().status == TransferStatus.Rejected }

        val timedOut = a.send(a.targetFor(b.asPeer()), file)
        // Nobody answers this offer; the receiver's timeout reaches the sender as a rejection, not
        // a failure.
        waitFor("timeout") { a.row(timedOut).status == TransferStatus.Rejected }

        val trusted = a.send(a.targetFor(b.asPeer()), file)
        b.awaitOffer().accept(trustDevice = true)
        waitFor("completed") { a.row(trusted).status == TransferStatus.Completed }
        // Accepting with trustDevice adds the sender to trusted.
        assertEquals(listOf(a.fingerprint), b.trusted.value.map { it.fingerprint })

        val blocked = a.send(a.targetFor(b.asPeer()), file)
        b.awaitOffer().block()
        waitFor("blocked") { a.row(blocked).status == TransferStatus.Rejected }
        assertEquals(listOf(a.fingerprint), b.blocked.value.map { it.fingerprint })
        // Blocking removes the sender from trusted, so the two lists stay disjoint.
        assertTrue(b.trusted.value.isEmpty())
        val refused = a.send(a.targetFor(b.asPeer()), file)
        waitFor("refused") { a.row(refused).status == TransferStatus.Rejected }
        // A blocked sender's new offer is refused without ever entering pendingOffers.
        assertTrue(b.pendingOffers.value.isEmpty())
    }

    @Test
    fun `trust lists stay disjoint, sorted and saved, and a pinned key must match`() = TestNodes().use { n ->
        val store = MemoryTrustStore()
        val blocks = MemoryTrustStore()
        // The node is built directly because TestNodes.node takes no blockStore.
        val a = ZaldaroNode(
            id.zaldaro.core.crypto.DeviceIdentity(id.zaldaro.core.crypto.KeyPair.generate()), "A", "test", MemorySinks(),
            n.scope, 0, enableDiscovery = false, trustStore = store, blockStore = blocks,
        )
        a.start()
        val zed = n.node("zed")
        val bob = n.node("Bob")
        val key = { node: ZaldaroNode -> node.pairingInfo().publicKey }
        a.trust(key(zed), "zed")
        a.trust(key(bob), "Bob")
        // The list comes back sorted by name, not in the order of the trust calls.
        assertEquals(listOf("Bob", "zed"), a.trusted.value.map { it.name })
        a.block(key(bob), "Bob")
        assertEquals(listOf("zed"), a.trusted.value.map { it.name })
        assertEquals(listOf("Bob"), a.blocked.value.map { it.name })
        // Trusting a blocked key again moves it out of blocked.
        a.trust(key(bob), "Bob")
        assertTrue(a.blocked.value.isEmpty())
        a.untrust(zed.fingerprint)
        // Untrusting writes through to the store, which now holds only Bob.
        assertEquals(listOf("Bob"), store.load().map { it.name })
        val again = ZaldaroNode(
            id.zaldaro.core.crypto.DeviceIdentity(id.zaldaro.core.crypto.KeyPair.generate()), "A2", "test", MemorySinks(),
            n.scope, enableDiscovery = false, trustStore = store, blockStore = blocks,
        )
        // A node built on the same stores loads the trusted list at construction, before start.
        assertEquals(a.trusted.value, again.trusted.value)
        a.stop()

        // Bob is trusted, so a peer claiming Bob's fingerprint is pinned to Bob's key; zed answers.
        val sender = n.node("S")
        sender.trust(key(bob), "Bob")
        val target = sender.targetFor(zed.asPeer().copy(fingerprint = bob.fingerprint))
        assertContentEquals(key(bob), target.expectedKey)
        val id = sender.send(target, listOf(BytesSource("x", "x".toByteArray())))
        // zed's key differs from the pinned one, so the sender fails the handshake and zed never
        // lists an offer.
        waitFor("handshake fails") { sender.row(id).status == TransferStatus.Failed }
        assertTrue(zed.pendingOffers.value.isEmpty())
    }

    @Test
    fun `cancel ends both sides and clearFinished keeps active rows`() = TestNodes().use { n ->
        val a = n.node("A")
        val b = n.node("B")
        val running = a.send(a.targetFor(b.asPeer()), listOf(BytesSource("big", randomBytes(2_000_000), pauseMs = 20)))
        b.awaitOffer().accept()
        // Waiting until some bytes have moved makes sure the cancel hits a running copy rather
        // than the offer.
        waitFor("running") { a.row(running).transferred > 0 }
        a.cancel(running)
        waitFor("cancelled") { a.row(running).status == TransferStatus.Cancelled }
        // The receiver learns of the cancel over the connection and leaves the active state.
        waitFor("receiver ends") { !b.row().isActive }

        val waiting = a.send(a.targetFor(b.asPeer()), listOf(BytesSource("x", "x".toByteArray())))
        b.awaitOffer()
        val waitingRow = b.transfers.value.first { it.status == TransferStatus.WaitingForAccept }
        // Cancelling an offer that still waits for a decision ends the sender's row and clears the
        // offer from pendingOffers.
        b.cancel(waitingRow.id)
        waitFor("offer rejected") { !a.row(waiting).isActive && b.pendingOffers.value.isEmpty() }

        // clearFinished runs while exactly one row is active, so the assertion shows it keeps only
        // that row.
        waitFor("settled") { b.transfers.value.none { it.isActive } }
        a.send(a.targetFor(b.asPeer()), listOf(BytesSource("y", "y".toByteArray())))
        b.awaitOffer()
        b.clearFinished()
        assertEquals(listOf(TransferStatus.WaitingForAccept), b.transfers.value.map { it.status })
        b.awaitOffer().reject()
        // The offer leaves the list only when its receive wakes; until then awaitOffer would return it again.
        waitFor("offer answered") { b.pendingOffers.value.isEmpty() }

        // The receiver cancels a running transfer: its row ends Cancelled, not parked for resuming.
        a.send(a.targetFor(b.asPeer()), listOf(BytesSource("big2", randomBytes(2_000_000), pauseMs = 20)))
        b.awaitOffer().accept()
        waitFor("receiving") { b.row().transferred > 0 }
        val receiving = b.row().id
        b.cancel(receiving)
        waitFor("receiver cancelled") { b.row(receiving).status == TransferStatus.Cancelled }
    }

    /** A connection that drops (reset, not closed) once [limit] bytes went out. */
    private fun droppingLink(port: Int, limit: Long): Link {
        // Linger on with a zero timeout makes close reset the connection instead of ending it in
        // order.
        val socket = Socket("127.0.0.1", port).apply { setSoLinger(true, 0) }
        val out = object : FilterOutputStream(socket.getOutputStream()) {
            var sent = 0L
            // Single bytes also go through the counting path.
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                // The count includes the write that crosses the limit, and that write throws
                // before sending anything, so at most limit bytes go out.
                sent += len
                if (sent > limit) throw IOException("Jaringan terputus")
                // out is the wrapped socket stream, so the bytes are written once and this
                // override is not entered again.
                out.write(b, off, len)
            }
        }
        // The last argument sets the socket's read timeout from the value it receives, converted
        // to Int.
        return Link(socket.getInputStream(), out, socket) { socket.soTimeout = it.toInt() }
    }

    @Test
    fun `a dropped transfer reconnects and resumes where it stopped`() = TestNodes().use { n ->
        val sinks = MemorySinks()
        val a = n.node("A")
        val b = n.node("B", sinks)
        val data = randomBytes(1_000_000)
        var attempts = 0
        // The first link drops after 400000 bytes and every later one is a plain loopback socket;
        // attempts counts the links made.
        val id = a.sendVia("B", null, listOf(BytesSource("film.bin", data, pauseMs = 5))) {
            if (attempts++ == 0) droppingLink(b.port, 400_000) else Link.of(Socket("127.0.0.1", b.port))
        }
        b.awaitOffer().accept()
        // The sender reports the first of its three reconnect tries.
        waitFor("reconnect message") { a.row(id).message?.startsWith("Koneksi terputus, menyambung ulang (1/3)") == true }
        waitFor("completed", 30_000) { a.row(id).status == TransferStatus.Completed && b.row().status == TransferStatus.Completed }
        assertContentEquals(data, sinks.stored["film.bin"])
        // A single receiver row means the reconnect resumed the parked transfer instead of
        // starting a new one.
        assertEquals(1, b.transfers.value.size)
        // Exactly two links were made: the dropped one and the one that finished.
        assertEquals(2, attempts)
    }

    @Test
    fun `a partial nobody resumes is aborted after the resume window`() = TestNodes().use { n ->
        val a = n.node("A")
        // A 200 ms resume window lets the parked partial expire quickly.
        val b = n.node("B", resumeTimeoutMs = 200)
        var attempts = 0
        a.sendVia("B", null, listOf(BytesSource("film.bin", randomBytes(1_000_000)))) {
            // Every reconnect throws, so the receiver is left with a partial that no one resumes.
            if (attempts++ == 0) droppingLink(b.port, 300_000) else throw IOException("offline")
        }
        b.awaitOffer().accept()
        waitFor("parked") { b.row().message?.startsWith("Koneksi terputus, menunggu") == true }
        waitFor("expired", 40_000) { b.row().status == TransferStatus.Failed }
        assertEquals("Pengirim tidak menyambung ulang", b.row().message)
    }

    @Test
    fun `caller-supplied links carry the same handshake and transfer`() = TestNodes().use { n ->
        val sinks = MemorySinks()
        val a = n.node("A")
        val b = n.node("B", sinks)
        // The test owns both ends. The sender's link factory dials this bare server socket, and
        // the accepted socket goes to acceptIncoming, so B's own listener is never used.
        ServerSocket(0).use { server ->
            val id = a.sendVia("B", null, listOf(BytesSource("n.txt", "dekat".toByteArray()))) {
                val s = Socket("127.0.0.1", server.localPort)
                Link(s.getInputStream(), s.getOutputStream(), s, viaNearby = true)
            }
            val accepted = server.accept()
            b.acceptIncoming(Link(accepted.getInputStream(), accepted.getOutputStream(), accepted, viaNearby = true))
            b.awaitOffer().accept()
            waitFor("completed") { a.row(id).status == TransferStatus.Completed && b.row().status == TransferStatus.Completed }
            // The viaNearby flag set on each Link shows up on both rows.
            assertTrue(a.row(id).viaNearby && b.row().viaNearby)
            assertEquals("dekat", sinks.stored["n.txt"]!!.decodeToString())
        }
    }

    @Test
    fun `pairing info reaches the node directly with a verified key`() = TestNodes().use { n ->
        val a = n.node("A")
        val b = n.node("B")
        // pairingInfo carries the public key, so the sender checks it during the handshake and
        // marks the row keyVerified.
        val id = b.send(SendTarget.from(a.pairingInfo()), listOf(BytesSource("p", "p".toByteArray())))
        a.awaitOffer().accept()
        waitFor("completed") { b.row(id).status == TransferStatus.Completed }
        assertTrue(b.row(id).keyVerified)
    }
}

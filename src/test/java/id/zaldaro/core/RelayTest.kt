/*
 * Tests relay use against an in-process RelayStub whose short codes live one second. It covers
 * hosting a room and its status, making and resolving short codes, sending through the relay,
 * falling back to it when the direct path fails, and the wording of server errors. Each test
 * builds nodes from a shared TestNodes, and close stops them before the stub.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.relay.RelayClient
import id.zaldaro.core.relay.RelayConnection
import id.zaldaro.relay.RelayStub
import java.io.IOException
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RelayTest {
    /**
     * A one-second code lifetime lets a test wait for a code to expire.
     */
    private val stub = RelayStub(codeTtlSeconds = 1).start()
    private val nodes = TestNodes()

    @AfterTest
    fun close() {
        nodes.close()
        stub.close()
    }

    /**
     * Waits until the node hosts its room, so the sends and short codes that follow find it
     * online.
     */
    private fun online(name: String, sinks: MemorySinks = MemorySinks()) = nodes.node(name, sinks, relayUrl = stub.url).also { node ->
        waitFor("$name online") { node.relayState.value.status == RelayStatus.Online }
    }

    @Test
    fun `hosts its room, shows errors while retrying, and stops`() {
        val a = online("A")
        a.stop()
        // After stop the state is Off with no message.
        assertEquals(RelayState(RelayStatus.Off), a.relayState.value)
        ServerSocket(0).use { dead ->
            val b = nodes.node("B", relayUrl = "http://127.0.0.1:${dead.localPort}")
            repeat(2) { dead.accept().close() } // two tries, each refused
            waitFor("error") { b.relayState.value.status == RelayStatus.Error }
            assertTrue(b.relayState.value.message!!.isNotBlank())
        }
    }

    @Test
    fun `short codes are made and resolved`() {
        val a = online("A")
        val b = nodes.node("B", relayUrl = stub.url)
        // Nothing relays on port 1, so C never goes online and creating a code fails; the first
        // argument is only the assertion's failure text.
        assertFailsWith<IOException>("Belum terhubung") { nodes.node("C", relayUrl = "http://127.0.0.1:1").createShortCode() }
        val code = a.createShortCode()
        // A code is five characters, all from ShortCode.ALPHABET.
        assertTrue(code.code.length == 5 && code.code.all { it in ShortCode.ALPHABET })
        assertTrue(code.expiresAt > System.currentTimeMillis())
        // The typed form is lowercased, hyphenated after two characters and padded with spaces, so
        // K7M4Q becomes " k7-m4q "; resolving must still find A.
        val typed = code.code.lowercase().let { " ${it.take(2)}-${it.drop(2)} " }
        val target = b.resolveShortCode(typed)
        assertEquals(a.room, target.room)
        // The target is bound to A's room and pinned to A's public key.
        assertContentEquals(a.pairingInfo().publicKey, target.expectedKey)
        assertEquals("Kode harus 5 huruf/angka, mis. K7M4Q", assertFailsWith<IOException> { b.resolveShortCode("AB1") }.message)
        // Sleeping past the one-second lifetime makes the same code unknown.
        Thread.sleep(1_100)
        assertTrue(assertFailsWith<IOException> { b.resolveShortCode(code.code) }.message!!.startsWith("Kode tidak ditemukan"))
        assertEquals("Server relay belum diatur", assertFailsWith<IOException> { nodes.node("D").resolveShortCode(code.code) }.message)
    }

    @Test
    fun `sends through the relay twice`() {
        val sinks = MemorySinks()
        val a = online("A", sinks)
        val b = nodes.node("B", relayUrl = stub.url)
        val target = b.resolveShortCode(a.createShortCode().code)
        repeat(2) { round ->
            val data = randomBytes(200_000 + round)
            val id = b.send(target, listOf(BytesSource("r$round.bin", data)))
            a.awaitOffer().accept()
            waitFor("completed") { b.row(id).status == TransferStatus.Completed && a.row().status == TransferStatus.Completed }
            assertTrue(b.row(id).viaRelay && a.row().viaRelay)
            assertContentEquals(data, sinks.stored["r$round.bin"])
            // After a relay transfer A must host its room again before the next round.
            waitFor("hosting again") { a.relayState.value.status == RelayStatus.Online }
        }
    }

    @Test
    fun `falls back to the relay when the direct address does not answer`() {
        val a = online("A")
        val b = nodes.node("B")
        // Nothing listens on a port that was just closed, so the direct attempt fails and the send
        // goes through A's room.
        val dead = ServerSocket(0).use { it.localPort }
        val id = b.send(SendTarget.from(a.pairingInfo()).copy(port = dead), listOf(BytesSource("f", "f".toByteArray())))
        a.awaitOffer().accept()
        waitFor("completed") { b.row(id).status == TransferStatus.Completed }
        assertTrue(b.row(id).viaRelay)
    }

    @Test
    fun `server errors reach the user in words`() {
        val b = nodes.node("B")
        // fromCode with a fresh key points at a room nobody hosts, so the server answers no_host
        // and the row fails with that code's text.
        val id = b.send(SendTarget.fromCode(stub.url, KeyPair.generate().publicKey), listOf(BytesSource("f", "f".toByteArray())))
        waitFor("failed") { b.row(id).status == TransferStatus.Failed }
        assertEquals(RelayConnection.errorText("no_host"), b.row(id).message)
        // Hosting room x with an unrelated key is refused with IllegalArgumentException.
        val wrongRoom = assertFailsWith<IllegalArgumentException> { RelayClient(stub.url).host("x", KeyPair.generate()) }
        assertEquals("Ruang tidak cocok dengan kunci", wrongRoom.message)
    }
}

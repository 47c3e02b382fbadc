// Stand-in for the relay server, which can't be had here: a small working server (OkHttp's
// mockwebserver3) that speaks the room WebSocket and short-code API that RelayClient and
// RelayConnection use. Not the real server; for tests and runs on this machine.
package id.zaldaro.relay

import id.zaldaro.core.ShortCode
import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.dh
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.relay.RelayClient
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Rooms: a host proves its key (challenge, HMAC over the DH with the server key), waits in the
 * room derived from that key, and may ask for short codes; a guest joining the room is paired
 * with it and binary frames pass between the two until one side closes.
 */
class RelayStub(private val codeTtlSeconds: Long = 600) : Dispatcher(), AutoCloseable {
    private val server = MockWebServer()
    private val serverKey = KeyPair.generate()
    private val random = SecureRandom()
    private val waiting = ConcurrentHashMap<String, Session>()
    private val codes = ConcurrentHashMap<String, Pair<ByteArray, Long>>()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0) = apply {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    override fun close() = server.close()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (path.startsWith("/api/code/")) {
            val entry = codes[path.removePrefix("/api/code/")]
                ?.takeIf { it.second > System.currentTimeMillis() }
                ?: return MockResponse.Builder().code(404).body("""{"error":"not_found"}""").build()
            return MockResponse.Builder().body("""{"key":"${b64.encodeToString(entry.first)}"}""").build()
        }
        val room = request.url.queryParameter("room")
        if (path != "/ws" || room == null) return MockResponse.Builder().code(404).build()
        val role = request.url.queryParameter("role")
        val session = Session(room, role == "host", request.url.queryParameter("v") == "2")
        return MockResponse.Builder().webSocketUpgrade(session).build()
    }

    private fun message(type: String, vararg fields: Pair<String, Any>) = buildJsonObject {
        put("type", type)
        fields.forEach { (k, v) -> if (v is Number) put(k, v) else put(k, v.toString()) }
    }.toString()

    private inner class Session(val room: String, val host: Boolean, val v2: Boolean) : WebSocketListener() {
        lateinit var socket: WebSocket
        var key: ByteArray? = null
        val nonce = ByteArray(32).also(random::nextBytes)

        @Volatile
        var partner: WebSocket? = null

        fun error(code: String) {
            socket.send(message("error", "code" to code))
            socket.close(1000, null)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            when {
                host && !v2 -> error("auth_required")
                host -> webSocket.send(message("challenge", "key" to b64.encodeToString(serverKey.publicKey), "nonce" to b64.encodeToString(nonce)))
                else -> {
                    val hostSession = waiting.remove(room) ?: return error("no_host")
                    partner = hostSession.socket
                    hostSession.partner = webSocket
                    hostSession.socket.send(message("paired"))
                    webSocket.send(message("paired"))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { FrameCodec.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            when (msg["type"]?.jsonPrimitive?.content) {
                "auth" -> {
                    val decoder = Base64.getUrlDecoder()
                    val claimed = runCatching { decoder.decode(msg.getValue("key").jsonPrimitive.content) }.getOrNull()
                    val proof = runCatching { decoder.decode(msg.getValue("proof").jsonPrimitive.content) }.getOrNull()
                    if (!host || claimed == null || claimed.size != 32 || proof == null) return error("auth_failed")
                    val expected = Mac.getInstance("HmacSHA256").run {
                        init(SecretKeySpec(dh(serverKey, claimed), "HmacSHA256"))
                        update("zaldaro-relay-auth".toByteArray())
                        doFinal(nonce)
                    }
                    if (!MessageDigest.isEqual(expected, proof)) return error("auth_failed")
                    if (RelayClient.roomFor(claimed) != room) return error("room_claimed")
                    key = claimed
                    waiting[room] = this
                    webSocket.send(message("waiting"))
                }
                "code_request" -> {
                    val hostKey = key?.takeIf { waiting[room] === this } ?: return error("auth_required")
                    val code = (1..ShortCode.LENGTH).map { ShortCode.ALPHABET[random.nextInt(ShortCode.ALPHABET.length)] }.joinToString("")
                    codes[code] = hostKey to System.currentTimeMillis() + codeTtlSeconds * 1000
                    webSocket.send(message("code", "code" to code, "expiresIn" to codeTtlSeconds))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            partner?.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            end()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

        private fun end() {
            waiting.remove(room, this)
            partner?.close(1000, null)
        }
    }
}

/** Starts the stand-in on 127.0.0.1 at the port given as the first argument (default 8080). */
fun main(args: Array<String>) {
    val stub = RelayStub().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Relay stand-in at ${stub.url}")
    Thread.currentThread().join()
}

package id.zaldaro.core.crypto

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An authenticated, encrypted pipe between two identities.
 *
 * Handshake: both send an ephemeral X25519 key; each then sends its static key and hello
 * encrypted under the ephemeral secret. The session keys hash the transcript with the
 * ephemeral secret and the DH of each static key with the other side's ephemeral key, and both
 * ends prove them with a confirmation frame, so each static key is proven by its private key.
 * Frames are a 4-byte length and a ChaCha20-Poly1305 ciphertext with a counter nonce.
 */
class SecureChannel private constructor(
    input: InputStream,
    output: OutputStream,
    /** The peer's static public key. */
    val remoteStatic: ByteArray,
    /** The peer's hello, as it sent it. */
    val remoteHello: ByteArray,
    /** A short code that both ends derive from the handshake, for the users to compare. */
    val verificationCode: String,
    private val sendKey: FrameCipher,
    private val receiveKey: FrameCipher,
) {
    private val input = DataInputStream(input)
    private val output = DataOutputStream(output)

    fun send(plain: ByteArray) = writeFrame(output, sendKey.seal(plain))

    fun receive(): ByteArray = receiveKey.open(readFrame(input))

    internal class FrameCipher(key: ByteArray) {
        private var counter = 0L
        private val keySpec = SecretKeySpec(key, "ChaCha20")

        // One instance per direction, initialised again with the next nonce for each frame.
        private val cipher = Cipher.getInstance("ChaCha20-Poly1305")

        private fun run(mode: Int, data: ByteArray): ByteArray {
            val nonce = ByteBuffer.allocate(12).putLong(4, counter++).array()
            cipher.init(mode, keySpec, IvParameterSpec(nonce))
            return cipher.doFinal(data)
        }

        fun seal(plain: ByteArray) = run(Cipher.ENCRYPT_MODE, plain)

        fun open(sealed: ByteArray): ByteArray = try {
            run(Cipher.DECRYPT_MODE, sealed)
        } catch (e: AEADBadTagException) {
            throw IOException("Data terenkripsi rusak atau dipalsukan", e)
        }
    }

    companion object {
        private const val MAX_FRAME = 1 shl 20

        internal fun writeFrame(output: DataOutputStream, frame: ByteArray) {
            output.writeInt(frame.size)
            output.write(frame)
            output.flush()
        }

        internal fun readFrame(input: DataInputStream): ByteArray {
            val size = input.readInt()
            if (size !in 0..MAX_FRAME + 16) throw IOException("Bingkai data tidak valid")
            return ByteArray(size).also { input.readFully(it) }
        }

        private fun label(text: String, vararg parts: ByteArray) = sha256(text.toByteArray(), *parts)

        /** The side that dialled. A [pinnedKey] that differs from the peer's static key fails. */
        fun initiate(
            input: InputStream,
            output: OutputStream,
            identity: DeviceIdentity,
            hello: ByteArray,
            pinnedKey: ByteArray?,
        ): SecureChannel = handshake(input, output, identity, hello, pinnedKey, initiator = true)

        fun respond(input: InputStream, output: OutputStream, identity: DeviceIdentity, hello: ByteArray): SecureChannel =
            handshake(input, output, identity, hello, null, initiator = false)

        private fun handshake(
            rawInput: InputStream,
            rawOutput: OutputStream,
            identity: DeviceIdentity,
            hello: ByteArray,
            pinnedKey: ByteArray?,
            initiator: Boolean,
        ): SecureChannel {
            val input = DataInputStream(rawInput)
            val output = DataOutputStream(rawOutput)
            val ephemeral = KeyPair.generate()
            writeFrame(output, ephemeral.publicKey)
            val remoteEphemeral = readFrame(input).takeIf { it.size == 32 }
                ?: throw IOException("Jabat tangan tidak valid")
            val (ei, er) = if (initiator) ephemeral.publicKey to remoteEphemeral else remoteEphemeral to ephemeral.publicKey
            val ee = dh(ephemeral, remoteEphemeral)
            val hsOut = FrameCipher(label(if (initiator) "zaldaro-hs-i" else "zaldaro-hs-r", ei, er, ee))
            val hsIn = FrameCipher(label(if (initiator) "zaldaro-hs-r" else "zaldaro-hs-i", ei, er, ee))

            writeFrame(output, hsOut.seal(identity.publicKey + hello))
            val remote = hsIn.open(readFrame(input))
            if (remote.size < 32) throw IOException("Jabat tangan tidak valid")
            val remoteStatic = remote.copyOf(32)
            if (pinnedKey != null && !pinnedKey.contentEquals(remoteStatic)) {
                throw GeneralSecurityException("Kunci perangkat tujuan tidak cocok dengan yang tersimpan")
            }
            // es: initiator's ephemeral with the responder's static; se: the reverse.
            val mine = dh(identity.keyPair, remoteEphemeral)
            val theirs = dh(ephemeral, remoteStatic)
            val (es, se) = if (initiator) theirs to mine else mine to theirs
            val (si, sr) = if (initiator) identity.publicKey to remoteStatic else remoteStatic to identity.publicKey
            val secret = label("zaldaro-session", ei, er, si, sr, ee, es, se)
            val toResponder = FrameCipher(label("zaldaro-i2r", secret))
            val toInitiator = FrameCipher(label("zaldaro-r2i", secret))
            val (sendKey, receiveKey) = if (initiator) toResponder to toInitiator else toInitiator to toResponder

            val confirm = "zaldaro-ok".toByteArray()
            writeFrame(output, sendKey.seal(confirm))
            if (!receiveKey.open(readFrame(input)).contentEquals(confirm)) {
                throw IOException("Jabat tangan gagal")
            }
            val code = ByteBuffer.wrap(label("zaldaro-code", secret)).int.toLong() and 0xffffffffL
            return SecureChannel(
                rawInput, rawOutput, remoteStatic, remote.copyOfRange(32, remote.size),
                "%06d".format(code % 1_000_000), sendKey, receiveKey,
            )
        }
    }
}

package id.zaldaro.core.crypto

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement

/** An X25519 key pair as raw 32-byte keys (the public key little-endian, as on the wire). */
class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray) {
    companion object {
        fun generate(): KeyPair {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            val u = (pair.public as XECPublicKey).u
            return KeyPair(littleEndian(u), (pair.private as XECPrivateKey).scalar.get())
        }

        private fun littleEndian(u: BigInteger): ByteArray {
            val big = u.toByteArray().dropWhile { it == 0.toByte() }
            return ByteArray(32).also { out -> big.asReversed().forEachIndexed { i, b -> out[i] = b } }
        }
    }
}

/** This device's long-lived identity. */
class DeviceIdentity(val keyPair: KeyPair) {
    val publicKey: ByteArray get() = keyPair.publicKey
    val fingerprint: String = fingerprintOf(keyPair.publicKey)

    companion object {
        /** Reads the identity saved in [file], or creates one and saves it there. */
        fun loadOrCreate(file: File): DeviceIdentity {
            val b64 = Base64.getDecoder()
            if (file.exists()) {
                val (pub, priv) = file.readText().trim().split(":")
                return DeviceIdentity(KeyPair(b64.decode(pub), b64.decode(priv)))
            }
            val keys = KeyPair.generate()
            file.parentFile?.mkdirs()
            val enc = Base64.getEncoder()
            file.writeText(enc.encodeToString(keys.publicKey) + ":" + enc.encodeToString(keys.privateKey))
            return DeviceIdentity(keys)
        }
    }
}

/** X25519: the secret shared by [key]'s private key and [publicKey]. */
fun dh(key: KeyPair, publicKey: ByteArray): ByteArray {
    val factory = KeyFactory.getInstance("X25519")
    val private = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, key.privateKey))
    val u = BigInteger(1, publicKey.reversedArray())
    val public = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, u))
    return KeyAgreement.getInstance("X25519").run {
        init(private)
        doPhase(public, true)
        generateSecret()
    }
}

fun sha256(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").run {
        parts.forEach { update(it) }
        digest()
    }

/** A key's fingerprint: the first 16 bytes of its SHA-256, as hex in groups of four. */
fun fingerprintOf(publicKey: ByteArray): String =
    sha256(publicKey).copyOf(16).joinToString("") { "%02x".format(it) }.chunked(4).joinToString(":")

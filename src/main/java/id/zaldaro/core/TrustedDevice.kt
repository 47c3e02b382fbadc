package id.zaldaro.core

import id.zaldaro.core.crypto.fingerprintOf

import java.util.Base64

import kotlinx.serialization.Serializable

/**
 * A device the user trusts.
 *
 * The public key is stored Base64-encoded.
 */
@Serializable
data class TrustedDevice(
    /** Fingerprint of [publicKey]. */
    val fingerprint: String,
    /** Base64-encoded public key. */
    val publicKey: String,
    /** Human-readable device name. */
    val name: String,
    /** Epoch millis when the device was added. */
    val addedAt: Long,
) {
    /** The raw public-key bytes. */
    val publicKeyBytes: ByteArray get() = Base64.getDecoder().decode(publicKey)

    companion object {
        // Fingerprint is taken from the raw bytes, and the key is stored as standard Base64 so
        // publicKeyBytes decodes back to those bytes; addedAt is stamped with the current time.
        fun of(publicKey: ByteArray, name: String): TrustedDevice =
            TrustedDevice(
                fingerprint = fingerprintOf(publicKey),
                publicKey = Base64.getEncoder().encodeToString(publicKey),
                name = cleanDeviceName(name),
                addedAt = System.currentTimeMillis(),
            )
    }
}

package id.zaldaro.core

import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.discovery.Peer
import id.zaldaro.core.relay.RelayClient

/** Tujuan pengiriman — dari daftar LAN atau hasil pemindaian kode. */
data class SendTarget(
    val name: String,
    /** Alamat IP; kosong bila lewat relay. */
    val hosts: List<String>,
    val port: Int,
    val expectedKey: ByteArray? = null,
    val relayUrl: String? = null,
    val room: String? = null,
    /** True = kunci tujuan dianggap sudah dikonfirmasi; bawaannya true bila [expectedKey] ada. */
    val keyVerified: Boolean = expectedKey != null,
) {
    companion object {
        /**
         * LAN peers have no expected key, so keyVerified is set false.
         */
        fun from(peer: Peer) = SendTarget(peer.name, listOf(peer.host), peer.port, keyVerified = false)
        /**
         * With pairing info, keyVerified defaults to true whenever publicKey is non-null. fromCode
         * also carries a key but sets it false.
         */
        fun from(info: PairingInfo) = SendTarget(
            info.name, info.addresses, info.port, info.publicKey, info.relayUrl, info.room,
        )

        /** Tujuan lewat relay; ruangnya diturunkan dari kunci publik. */
        fun fromCode(relayUrl: String, publicKey: ByteArray) = SendTarget(
            name = "Perangkat tujuan",
            hosts = emptyList(),
            port = 0,
            expectedKey = publicKey,
            relayUrl = relayUrl,
            room = RelayClient.roomFor(publicKey),
            keyVerified = false,
        )
    }
}

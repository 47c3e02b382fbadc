package id.zaldaro.core

import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.relay.RelayClient
import java.net.URLEncoder

/**
 * Isi laporan penyalahgunaan untuk dikirim lewat email. Yang ikut tercantum
 * hanya nama pengirim, sidik jari identitas, nama ruang relay, waktu, jalur
 * dan nama file, bukan isi file.
 */
object AbuseReport {

    const val EMAIL = "laporan@contoh.example"
    const val SUBJECT = "Laporan penyalahgunaan"

    /** Halaman laporan. */
    const val PAGE = "https://contoh.example/laporan"

    fun body(
        peerName: String,
        peerPublicKey: ByteArray?,
        fileNames: List<String>,
        at: Long,
        via: String,
    ): String = buildString {
        appendLine("Saya ingin melaporkan kiriman lewat Zaldaro.")
        appendLine()
        appendLine("Pengirim: $peerName")
        // Fingerprint and relay room are added only for a key of exactly 32 bytes. Any other size,
        // or null, leaves both lines out.
        if (peerPublicKey != null && peerPublicKey.size == 32) {
            appendLine("ID pengirim: " + fingerprintOf(peerPublicKey))
            appendLine("Ruang relay pengirim: " + RelayClient.roomFor(peerPublicKey))
        }
        appendLine("Waktu: " + formatTime(at))
        appendLine("Jalur: $via")
        // Lists at most 10 names. With 12 files, the first 10 appear, followed by ", …".
        appendLine(
            "File: " + fileNames.take(10).joinToString(", ") +
                if (fileNames.size > 10) ", …" else "",
        )
        appendLine()
        appendLine("Uraian singkat (apa yang terjadi dan mengapa melanggar):")
        appendLine()
        appendLine()
        appendLine("(Jangan lampirkan file yang dilaporkan.)")
    }

    /**
     * Unfinished transfers report createdAt. Relay is checked before nearby, so relay wins when
     * both flags are set.
     */
    fun body(t: TransferState): String = body(
        peerName = t.peerName,
        peerPublicKey = t.peerPublicKey,
        fileNames = t.files.map { it.name },
        at = t.finishedAt ?: t.createdAt,
        via = when {
            t.viaRelay -> "internet (relay)"
            t.viaNearby -> "tanpa Wi-Fi (Bluetooth/Wi-Fi Direct)"
            else -> "Wi-Fi yang sama"
        },
    )

    /** Tautan mailto: berisi subjek dan isi laporan. */
    fun mailto(body: String): String =
        "mailto:$EMAIL?subject=${enc(SUBJECT)}&body=${enc(body)}"

    /** URL-encode gaya mailto (spasi jadi %20). */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}

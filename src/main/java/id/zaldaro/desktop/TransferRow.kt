/*
 * Renders one transfer as a Compose card: a heading with direction, peer name and route, then the
 * file list, a status line with byte counts, an optional progress bar, the verification code, an
 * error message, saved locations, timing, and a row of buttons. statusText gives each
 * TransferStatus its label and splits Transferring by direction. offerAction builds the trust
 * callback that a caller can pass as onTrust. Which buttons appear depends on the flags passed in
 * and on the row's own state. The caller owns every action except the abuse report, which opens a
 * mail draft directly.
 */
package id.zaldaro.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.zaldaro.core.AbuseReport
import id.zaldaro.core.Direction
import id.zaldaro.core.TransferState
import id.zaldaro.core.TransferStatus
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.formatBytes
import id.zaldaro.core.timingText
import java.awt.Desktop
import java.net.URI

/** The trust action of a row: trusts the peer's key under the row's peer name. */
internal fun offerAction(key: ByteArray?, node: ZaldaroNode, t: TransferState): () -> Unit =
    { if (key != null) node.trust(key, t.peerName) }

/**
 * The when has no else branch, so it must cover every TransferStatus; adding a status fails to
 * compile until it gets a label here.
 */
private fun statusText(t: TransferState) = when (t.status) {
    TransferStatus.Connecting -> "Menghubungkan"
    TransferStatus.WaitingForAccept -> "Menunggu persetujuan"
    TransferStatus.Transferring -> if (t.direction == Direction.Send) "Mengirim" else "Menerima"
    TransferStatus.Completed -> "Selesai"
    TransferStatus.Rejected -> "Ditolak"
    TransferStatus.Cancelled -> "Dibatalkan"
    TransferStatus.Failed -> "Gagal"
}

/** One transfer: peer, files, status, progress, timing and the actions that fit it. */
@Composable
fun TransferRow(
    transfer: TransferState,
    offerFromUnknownPeer: Boolean,
    onTrust: () -> Unit,
    canBlock: Boolean = false,
    onBlock: () -> Unit = {},
    onCancel: () -> Unit,
) {
    val t = transfer
    // now lives in remembered state, so it survives recomposition. The effect keyed on Unit
    // launches tickClock once while the row stays composed. Because timingText reads now.value,
    // any write to it recomposes the timing line.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { tickClock(now) }
    Card(Modifier.fillMaxWidth().padding(4.dp), elevation = 2.dp) {
        Column(Modifier.padding(8.dp)) {
            // Relay wins when both flags are set: viaRelay and viaNearby both true give "
            // (relay)".
            val via = if (t.viaRelay) " (relay)" else if (t.viaNearby) " (tanpa Wi-Fi)" else ""
            Text(
                (if (t.direction == Direction.Send) "Kirim ke " else "Terima dari ") + t.peerName + via,
                style = MaterialTheme.typography.subtitle1,
            )
            Text(t.files.joinToString(", ") { "${it.name} (${formatBytes(it.size)})" })
            Text("${statusText(t)} · ${formatBytes(t.transferred)} / ${formatBytes(t.total)}")
            // The guard skips the bar when the total is zero, such as an offer of only empty
            // files, so it never divides by zero; 2500 of 10000 bytes gives 0.25.
            if (t.total > 0) LinearProgressIndicator(t.transferred.toFloat() / t.total, Modifier.fillMaxWidth())
            t.verificationCode?.let { Text("Kode verifikasi: $it" + if (t.keyVerified) " · kunci terverifikasi" else "") }
            t.message?.let { Text(it, color = MaterialTheme.colors.error) }
            t.locations.forEach { Text(it, style = MaterialTheme.typography.caption) }
            Text(timingText(t, now.value), style = MaterialTheme.typography.caption)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (offerFromUnknownPeer) OutlinedButton(onTrust) { Text("Percayai") }
                if (canBlock) OutlinedButton(onBlock) { Text("Blokir") }
                if (t.isActive) Button(onCancel) { Text("Batal") }
                // Report shows only for received transfers that are no longer active, and Cancel
                // shows only while active, so the two never appear together.
                if (t.direction == Direction.Receive && !t.isActive) {
                    OutlinedButton({
                        // runCatching drops any exception, for example when the platform has no
                        // desktop mail action or the URI does not parse, so the click does nothing
                        // instead of crashing the window.
                        runCatching { Desktop.getDesktop().mail(URI(AbuseReport.mailto(AbuseReport.body(t)))) }
                    }) { Text("Laporkan") }
                }
            }
        }
    }
}

/*
 * Desktop entry point and main window. main builds the app folder, settings and node, starts the
 * node, and opens a window; closing it stops the node and cancels the scope before exiting. App
 * lays out a left column with device settings, nearby peers, short codes, incoming offers, and the
 * trusted and blocked lists, plus a right column of transfers. It reads node state from StateFlows
 * collected as Compose state and calls node methods from button clicks. Short-code work runs on
 * the IO dispatcher from a UI-scoped coroutine, and its failures appear in the error line.
 */
package id.zaldaro.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import id.zaldaro.core.SendTarget
import id.zaldaro.core.ShortCode
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.formatBytes
import id.zaldaro.core.formatDuration
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The program's folder; the system property `zaldaro.home` moves it. */
internal fun appDir() = File(System.getProperty("zaldaro.home") ?: (System.getProperty("user.home") + "/.zaldaro"))

/** Creates the node from the identity and settings kept in [dir]. */
internal fun createNode(dir: File, settings: Settings, scope: CoroutineScope) = ZaldaroNode(
    DeviceIdentity.loadOrCreate(File(dir, "identity.key")),
    settings.deviceName,
    "desktop",
    DownloadFolderSinks(File(dir, "downloads")),
    scope,
    relayUrl = settings.relayUrl,
    trustStore = FileTrustStore(File(dir, "trusted.json")),
    blockStore = FileTrustStore(File(dir, "blocked.json")),
)

fun main() {
    val dir = appDir()
    val settings = Settings(dir)
    // SupervisorJob keeps one failing child coroutine from cancelling the node's other work in
    // this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val node = createNode(dir, settings, scope)
    node.start()
    application {
        Window(
            onCloseRequest = {
                node.stop()
                scope.cancel()
                exitApplication()
            },
            title = "Zaldaro — ${node.deviceName}",
            state = rememberWindowState(size = DpSize(1200.dp, 820.dp)),
        ) {
            MaterialTheme { App(node, settings) }
        }
    }
}

/** Several files from a file chooser; null when the user cancels. */
private fun chooseFiles(): List<LocalFileSource>? {
    val chooser = JFileChooser().apply { isMultiSelectionEnabled = true }
    // Any result other than approval, such as cancel or error, gives null.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    // Directories and other non-files are dropped; if nothing remains the result is null, so
    // callers send nothing.
    return chooser.selectedFiles.filter { it.isFile }.map(::LocalFileSource).ifEmpty { null }
}

@Composable
private fun Heading(text: String) = Text(text, style = MaterialTheme.typography.h6, modifier = Modifier.padding(top = 12.dp))

@Composable
internal fun App(node: ZaldaroNode, settings: Settings) {
    // Tied to this composition, so its coroutines are cancelled when App leaves it.
    val ui = rememberCoroutineScope()
    // Holds the message of the last failed short-code action and is cleared by the next success.
    var error by remember { mutableStateOf<String?>(null) }
    val trusted = node.trusted.collectAsState()
    val blocked = node.blocked.collectAsState()
    // The chooser is modal and runs on the caller's thread; a cancelled or empty choice sends
    // nothing.
    fun sendTo(target: SendTarget) {
        chooseFiles()?.let { node.send(target, it) }
    }
    Row(Modifier.padding(12.dp)) {
        Column(Modifier.width(520.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
            error?.let { Text(it, color = MaterialTheme.colors.error) }

            Heading("Perangkat ini")
            // A local edit buffer, seeded once from the node; typing changes nothing until the
            // save button is pressed.
            var name by remember { mutableStateOf(node.deviceName) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(name, { name = it }, label = { Text("Nama perangkat") })
                Button({
                    settings.deviceName = name
                    node.deviceName = name
                    // Read back from the node, so the field shows whatever value the node actually
                    // kept.
                    name = node.deviceName
                }, Modifier.padding(start = 8.dp)) { Text("Simpan") }
            }
            var relay by remember { mutableStateOf(settings.relayUrl.orEmpty()) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(relay, { relay = it }, label = { Text("Server relay") })
                // Only the settings change; the running node keeps the relay URL it was created
                // with.
                Button({ settings.relayUrl = relay }, Modifier.padding(start = 8.dp)) { Text("Simpan") }
            }
            // Compares the trimmed field with the node's relay, treating an unset relay as empty;
            // a field of only spaces against an unset relay shows no note.
            if (relay.trim() != (node.relayUrl ?: "")) Text("Server relay baru dipakai setelah aplikasi dibuka ulang.")
            val relayState by node.relayState.collectAsState()
            // Shows the status name, followed by a dash and the message when there is one.
            Text("Relay: ${relayState.status}" + (relayState.message?.let { " — $it" } ?: ""))

            Heading("Perangkat di sekitar")
            val peers by node.peers.collectAsState()
            if (peers.isEmpty()) Text("Belum ada perangkat yang terlihat.")
            peers.forEach { peer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${peer.name} (${peer.host})", Modifier.width(360.dp))
                    Button({ sendTo(node.targetFor(peer)) }) { Text("Kirim") }
                }
            }

            Heading("Kode pendek")
            // Holds the last created code across recompositions, but only while App stays
            // composed.
            var code by remember { mutableStateOf<ShortCode?>(null) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({
                    ui.launch {
                        // Runs off the UI thread; onSuccess and onFailure then update state back
                        // in the UI scope.
                        runCatching { withContext(Dispatchers.IO) { newShortCode(node) } }
                            .onSuccess { code = it; error = null }
                            .onFailure { error = it.message }
                    }
                }) { Text("Buat kode") }
                code?.let {
                    // Recomputed only on recomposition, so the time left does not tick on its own;
                    // an expired code shows zero rather than a negative time.
                    val left = formatDuration((it.expiresAt - System.currentTimeMillis()).coerceAtLeast(0))
                    Text("${it.code} · berlaku $left", style = MaterialTheme.typography.h6)
                }
            }
            var typed by remember { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(typed, { typed = it }, label = { Text("Kode penerima") })
                Button({
                    ui.launch {
                        // A null target sends nothing and still clears the error.
                        runCatching { withContext(Dispatchers.IO) { resolveSendTarget(node, typed) } }
                            .onSuccess { target -> error = null; target?.let(::sendTo) }
                            .onFailure { error = it.message }
                    }
                }, Modifier.padding(start = 8.dp)) { Text("Kirim") }
            }

            Heading("Tawaran masuk")
            val offers by node.pendingOffers.collectAsState()
            offers.forEach { pending ->
                val o = pending.offer
                Text("${o.peerName}" + if (pending.trusted) " (tepercaya)" else " (belum tepercaya)")
                o.files.forEach { Text("• ${it.name} (${formatBytes(it.size)})") }
                Text("Kode verifikasi: ${o.verificationCode}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ pending.accept() }) { Text("Terima") }
                    // Same as accepting, but also asks the node to add the sender to the trusted
                    // list.
                    Button({ pending.accept(trustDevice = true) }) { Text("Terima & percayai") }
                    OutlinedButton(RejectOffer(pending)) { Text("Tolak") }
                    OutlinedButton(pendingOfferBlock(pending)) { Text("Blokir") }
                }
                Divider()
            }

            Heading("Perangkat tepercaya")
            trusted.value.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Fingerprints are four-hex-digit groups joined by colons, so 14 characters
                    // show the first three groups, as in "abcd:ef01:2345".
                    Text("${d.name} · ${d.fingerprint.take(14)}", Modifier.width(360.dp))
                    OutlinedButton({ node.untrust(d.fingerprint) }) { Text("Hapus") }
                }
            }
            Heading("Perangkat diblokir")
            blocked.value.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${d.name} · ${d.fingerprint.take(14)}", Modifier.width(360.dp))
                    OutlinedButton({ node.unblock(d.fingerprint) }) { Text("Buka blokir") }
                }
            }
        }
        Column(Modifier.padding(start = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Transfer", style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
                OutlinedButton({ node.clearFinished() }) { Text("Bersihkan") }
            }
            val items by node.transfers.collectAsState()
            LazyColumn {
                // Each row receives its index into the current list, and AppItemContent reads the
                // transfer at that index.
                items(items.size, key = IndexedKey({ it.id }, items), contentType = IndexedContentType(NoKey, items)) { index ->
                    AppItemContent(index, items, node, trusted, blocked)
                }
            }
        }
    }
}

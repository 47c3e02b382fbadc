package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.discovery.Announcement
import id.zaldaro.core.discovery.LanDiscovery
import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.discovery.Peer
import id.zaldaro.core.discovery.localIpv4Addresses
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.protocol.Hello
import id.zaldaro.core.relay.RelayClient
import id.zaldaro.core.relay.RelayConnection
import id.zaldaro.core.transfer.FileSinkFactory
import id.zaldaro.core.transfer.FileSource
import id.zaldaro.core.transfer.IncomingOffer
import id.zaldaro.core.transfer.PartialReceive
import id.zaldaro.core.transfer.ProgressListener
import id.zaldaro.core.transfer.ResumeHooks
import id.zaldaro.core.transfer.TransferOutcome
import id.zaldaro.core.transfer.receiveFiles

import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * The whole Zaldaro node, assembled: identity + trust + transports + UI state.
 *
 * Everything a platform shell needs is three things:
 *  - [start]/[stop] — bring the node to life
 *  - [peers]        — who is nearby (from [discovery])
 *  - [transfers]    — what is happening, for rendering progress
 *
 * Plus the two entry points for connections:
 *  - [send]            — a user wants to send files to a peer
 *  - [acceptIncoming]  — a connection arrived over a transport the node does not own
 *
 * Files move as sources/sinks, never paths ([FileSource]/[FileSinkFactory]).
 */
class ZaldaroNode(
    /** This device's cryptographic identity. */
    internal val identity: DeviceIdentity,
    deviceName: String,
    private val platform: String,
    private val sinkFactory: FileSinkFactory,
    private val scope: CoroutineScope,
    /** Port to listen on; if it cannot be bound, any free port is used instead. */
    private val preferredPort: Int = 41830,
    /** How long an incoming offer waits for the user before being rejected. */
    private val decisionTimeoutMs: Long = 120_000,
    /** How long an interrupted transfer's received bytes are kept for resuming. */
    private val resumeTimeoutMs: Long = 30 * 60_000,
    enableDiscovery: Boolean = true,
    /** Base URL of this node's relay server, e.g. "https://relay.example". Null disables it. */
    val relayUrl: String? = null,
    private val trustStore: TrustStore = MemoryTrustStore(),
    private val blockStore: TrustStore = MemoryTrustStore(),
) {
    /** Devices the user has paired with, persisted through [trustStore]. */
    private val _trusted = MutableStateFlow(trustStore.load())
    val trusted: StateFlow<List<TrustedDevice>> = _trusted.asStateFlow()

    /** Peers the user has explicitly refused, persisted through [blockStore]. */
    private val _blocked = MutableStateFlow(blockStore.load())
    val blocked: StateFlow<List<TrustedDevice>> = _blocked.asStateFlow()

    /**
     * Mutable so the UI's device name can change without restarting the node. The hello,
     * the discovery announcement and the pairing info read this value at call time, so the
     * change lands on the next connection.
     */
    @Volatile
    var deviceName: String = cleanDeviceName(deviceName)
        set(value) {
            field = cleanDeviceName(value)
        }

    private val relay = relayUrl?.let(::RelayClient)
    /** Our relay room, derived from the public key. */
    val room: String = RelayClient.roomFor(identity.publicKey)

    private val _relayState = MutableStateFlow(RelayState(RelayStatus.Off))
    val relayState: StateFlow<RelayState> = _relayState.asStateFlow()
    private var relayJob: Job? = null
    private var expiryJob: Job? = null

    /**
     * The connection currently waiting on our room ([RelayClient.host]). Short codes are
     * requested over this connection, so minting needs it to be present and the link Online.
     */
    @Volatile
    private var waitingRelay: RelayConnection? = null

    private val _transfers = MutableStateFlow<List<TransferState>>(emptyList())
    val transfers: StateFlow<List<TransferState>> = _transfers.asStateFlow()

    /** Offers waiting for the user while their transfers are [TransferStatus.WaitingForAccept]. */
    private val _pendingOffers = MutableStateFlow<List<PendingOffer>>(emptyList())
    val pendingOffers: StateFlow<List<PendingOffer>> = _pendingOffers.asStateFlow()

    /**
     * The announcement is built by reference, so each beacon reads the current name and port.
     */
    private val discovery = if (enableDiscovery) LanDiscovery(scope, ::announcement) else null

    /** Peers nearby, live. */
    val peers: StateFlow<List<Peer>> = discovery?.peers ?: MutableStateFlow(emptyList())

    fun trustedDevice(fingerprint: String): TrustedDevice? = _trusted.value.firstOrNull { it.fingerprint == fingerprint }
    fun isBlocked(fingerprint: String): Boolean = _blocked.value.any { it.fingerprint == fingerprint }

    fun trust(publicKey: ByteArray, name: String) {
        val entry = TrustedDevice.of(publicKey, name)
        // Any entry with the same fingerprint is replaced, so re-trusting under a new name leaves
        // one entry.
        update(_trusted, trustStore) { it.filterNot { d -> d.fingerprint == entry.fingerprint } + entry }
        // Trusting a device means we stopped refusing it.
        unblock(entry.fingerprint)
    }

    fun untrust(fingerprint: String) {
        update(_trusted, trustStore) { it.filterNot { d -> d.fingerprint == fingerprint } }
    }

    /** Refuse a key and drop it from the trusted list. */
    fun block(publicKey: ByteArray, name: String) {
        val entry = TrustedDevice.of(publicKey, name)
        update(_blocked, blockStore) { it.filterNot { d -> d.fingerprint == entry.fingerprint } + entry }
        untrust(entry.fingerprint) // the two lists never disagree about one fingerprint
    }

    fun unblock(fingerprint: String) {
        update(_blocked, blockStore) { it.filterNot { d -> d.fingerprint == fingerprint } }
    }

    private fun update(
        state: MutableStateFlow<List<TrustedDevice>>,
        store: TrustStore,
        change: (List<TrustedDevice>) -> List<TrustedDevice>,
    ) {
        // The list is kept sorted by case-insensitive name, and the same sorted list is what gets
        // saved.
        val next = state.updateAndGet { change(it).sortedWith(TrustedDeviceNameComparator()) }
        runCatching { store.save(next) } // a failed save is ignored; the in-memory list stays
    }

    /** Where a peer should be reached; a trusted peer gets its recorded key pinned. */
    fun targetFor(peer: Peer): SendTarget = trustedDevice(peer.fingerprint)?.let { device ->
        SendTarget.from(peer).copy(expectedKey = device.publicKeyBytes)
    } ?: SendTarget.from(peer)

    val fingerprint: String get() = identity.fingerprint

    /** The port we listen on, or 0 when not started. */
    val port: Int get() = server?.localPort ?: 0

    /**
     * Encoded on each access, so a renamed device is used in the next handshake.
     */
    internal val hello: ByteArray get() = FrameCodec.encodeHello(Hello(deviceName, platform))

    private var server: ServerSocket? = null
    private var serverJob: Job? = null

    /** Active transfer connections, by transfer id. [cancel] closes one to unblock a stalled read. */
    internal val sockets = ConcurrentHashMap<String, Closeable>()

    /** Ids the user cancelled, to classify the resulting read failure as cancellation. */
    internal val cancelled = ConcurrentHashMap.newKeySet<String>()

    /** A half-received transfer held against the peer identity that is allowed to resume it. */
    private val parked = ConcurrentHashMap<ResumeKey, Parked>()

    /**
     * Resumable transfers with a live receive attached. At most one per key: a reconnect
     * displaces the old holder, so two sender threads never append to the same partial.
     */
    private val activeReceives = ConcurrentHashMap<ResumeKey, Pair<String, Closeable>>()

    /** New UI id → UI id of the parked row it resumes. */
    private val resumedFrom = ConcurrentHashMap<String, String>()

    /** Start listening and announcing. No-op if already running. */
    fun start() {
        if (server != null) return
        // try the preferred port, fall back to an ephemeral one rather than failing to start.
        val socket = runCatching { ServerSocket(preferredPort) }.getOrElse { ServerSocket(0) }
        server = socket
        serverJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // accept throws once stop closes the socket; that failure ends the loop instead of
                // spinning.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.tcpNoDelay = true
                launch(Dispatchers.IO) { handleIncoming(Link.of(client)) }
            }
        }
        discovery?.start()
        if (relay != null) {
            relayJob = null // the job a stop cancelled must not end the new loop before it is replaced
            relayJob = scope.launch(Dispatchers.IO) { relayLoop(relay) }
        }
        // Expire parked partials periodically, even if no new offer arrives.
        expiryJob = scope.launch {
            while (isActive) {
                delay(30_000)
                expireParked()
            }
        }
    }

    /** Hold a permanent room on the relay, reconnecting with backoff when it drops. */
    private suspend fun relayLoop(client: RelayClient) {
        var backoff = 2_000L
        // relayJob is assigned only after launch returns, so a null job counts as running;
        // otherwise the loop could exit before the assignment.
        while (scope.isActive && relayJob?.isActive != false) {
            try {
                _relayState.value = RelayState(RelayStatus.Connecting)
                val connection = client.host(
                    room,
                    identity.keyPair,
                    { waitingRelay = it },
                    { _relayState.value = RelayState(RelayStatus.Online); backoff = 2_000L },
                )
                // The connection returned by host is now a transfer link. It is no longer the one
                // waiting on the room, so short codes must not be requested over it.
                waitingRelay = null
                // Handle the link concurrently so the room can be hosted again at once.
                scope.launch(Dispatchers.IO) { handleIncoming(Link.of(connection)) }
            } catch (exception: Exception) {
                waitingRelay = null
                // Shutdown closes the waiting connection and lands here too, so a stopped node
                // must not reconnect itself.
                if (relayJob?.isActive == false) return
                _relayState.value = RelayState(RelayStatus.Error, exception.message)
                delay(backoff)
                // Backoff grows 2, 4, 8, 16, 32, then stays at 60 s. The Online callback resets it
                // to 2 s.
                backoff = (backoff * 2).coerceAtMost(60_000)
            }
        }
    }

    fun stop() {
        // Cancelled first so the periodic sweep cannot run alongside the final one below.
        expiryJob?.cancel()
        // Nobody can resume after stop: abort every parked partial now.
        expireParked(Long.MAX_VALUE)
        relayJob?.cancel()
        waitingRelay?.close()
        _relayState.value = RelayState(RelayStatus.Off)
        discovery?.stop()
        serverJob?.cancel()
        server?.close()
        server = null
        // Closing in-flight sockets is what actually stops transfers; cancelling the coroutine
        // alone would leave a peer reading until its own side times out.
        sockets.values.forEach { runCatching { it.close() } }
        // Resolve waiting offers as rejections so their receives do not wait for a decision.
        _pendingOffers.value.forEach { it.reject() }
    }

    /** The pairing info for a QR code; built fresh because the port may have changed. */
    fun pairingInfo(): PairingInfo =
        PairingInfo(deviceName, identity.publicKey, port, localIpv4Addresses(), relayUrl, if (relayUrl != null) room else null)

    /** Cancel an interrupted or in-progress transfer. */
    fun cancel(transferId: String) {
        // Added before any close below, so the resulting read failure is classified as
        // cancellation in fail.
        cancelled += transferId
        // A parked (waiting-to-resume) transfer has no live socket; aborting its partial is
        // what stops it.
        parked.entries.removeIf { (_, parked) ->
            val matches = parked.uiId == transferId
            if (matches) parked.partial.abort()
            matches
        }
        // A transfer still connecting has no socket to close yet, so mark it cancelled here.
        modify(transferId) { if (it.status == TransferStatus.Connecting) it.copy(status = TransferStatus.Cancelled) else it }
        // A transfer waiting on an offer decision should stop asking, not merely close a socket.
        _pendingOffers.value.firstOrNull { it.transferId == transferId }?.reject()
        sockets[transferId]?.let { runCatching { it.close() } }
    }

    fun clearFinished() {
        // Keeps only active rows; completed, failed, rejected and cancelled ones are removed.
        _transfers.update { list -> list.filter { it.isActive } }
    }

    /**
     * Send files to [target]. Returns the transfer id immediately; observe [transfers] for
     * progress. The connection runs on the node's scope so it survives a screen going away.
     */
    fun send(target: SendTarget, files: List<FileSource>): String {
        // A target whose key belongs to a trusted device counts as verified.
        val trustedKey = target.expectedKey?.let { key ->
            _trusted.value.any { it.publicKeyBytes.contentEquals(key) }
        } ?: false
        // A target counts as verified if it says so itself or its pinned key matches a trusted
        // device.
        return sendVia(target.name, target.expectedKey, files, target.keyVerified || trustedKey) { connect(target) }
    }

    /**
     * Mint a short code over the connection currently waiting on our room.
     *
     * Needs the relay link Online, since the code is requested over it.
     */
    fun createShortCode(): ShortCode {
        // Both are required: a waiting connection exists only between hosting calls, and the
        // status must be Online.
        val connection = waitingRelay?.takeIf { _relayState.value.status == RelayStatus.Online }
            ?: throw IOException("Belum terhubung ke server relay. Tunggu status Online, lalu coba lagi.")
        return connection.requestCode()
    }

    /** Resolve a short code through the relay to a sendable target. */
    fun resolveShortCode(code: String): SendTarget {
        val client = relay ?: throw IOException("Server relay belum diatur")
        // normalize returns null for anything that is not a valid code; the message asks for 5
        // letters or digits.
        val normalized = ShortCode.normalize(code) ?: throw IOException(
            "Kode harus 5 huruf/angka, mis. K7M4Q",
        )
        val resolved = client.lookupCode(normalized)
        return SendTarget.fromCode(client.baseUrl, resolved)
    }

    /**
     * Like [send], but the transport is supplied by the caller: the framing and crypto are
     * identical, only the pipe differs.
     */
    fun sendVia(
        name: String,
        expectedKey: ByteArray?,
        files: List<FileSource>,
        keyVerified: Boolean = expectedKey != null,
        connect: () -> Link,
    ): String {
        // Hosts and port stay empty because the caller's connect lambda supplies the link.
        val target = SendTarget(name = name, hosts = emptyList(), port = 0, expectedKey = expectedKey)
        val id = UUID.randomUUID().toString()
        put(
            TransferState(
                id = id,
                direction = Direction.Send,
                peerName = target.name,
                files = files.map { it.meta },
                status = TransferStatus.Connecting,
                keyVerified = keyVerified,
            ),
        )
        scope.launch(Dispatchers.IO) {
            sendViaRoutine(target, connect, id, files)
        }
        return id
    }

    /**
     * Try each advertised address in turn, then fall back to the relay room if the target
     * has one. A relay connection requires the peer's 32-byte key.
     */
    private fun connect(target: SendTarget): Link {
        var last: Exception? = null
        if (target.port > 0) {
            for (host in target.hosts) {
                val socket = Socket()
                try {
                    // Shorter dial timeout when a relay room is available to fall back on.
                    socket.connect(InetSocketAddress(host, target.port), if (target.room != null) 1_500 else 4_000)
                    // Must outlast the receiver's decision window, because the sender waits for
                    // the answer on this socket. With the defaults this is 120_000 + 60_000 =
                    // 180_000 ms.
                    socket.soTimeout = (decisionTimeoutMs + 60_000).toInt()
                    socket.tcpNoDelay = true
                    return Link.of(socket)
                } catch (e: Exception) {
                    socket.close()
                    last = e
                }
            }
        }

        val relayUrl = target.relayUrl
        val room = target.room
        if (relayUrl != null && room != null) {
            val key = target.expectedKey ?: throw IOException("Link tidak berisi kunci penerima")
            // A key of any other length throws IllegalStateException, not IOException.
            check(key.size == 32)
            val connection = RelayClient(relayUrl).guest(room)
            // Same allowance as the direct-socket path: the decision window plus one minute.
            connection.readTimeoutMs = decisionTimeoutMs + 60_000
            return Link.of(connection)
        }
        throw IOException("Tidak bisa terhubung ke ${target.name}", last)
    }

    /**
     * Handle a connection that another transport (for example Wi-Fi Direct) already
     * established; the handshake, offers and storage are exactly those of the TCP server.
     */
    fun acceptIncoming(link: Link) {
        scope.launch(Dispatchers.IO) { handleIncoming(link) }
    }

    private fun handleIncoming(link: Link) {
        val id = UUID.randomUUID().toString()
        // Registered before the handshake, so cancel and stop can close this link even before an
        // offer has created a row.
        sockets[id] = link.closeable
        try {
            link.closeable.use { _ ->
                // Bound the handshake; the offer phase then gets the decision window plus a minute.
                link.setReadTimeout(30_000)
                val channel = SecureChannel.respond(link.input, link.output, identity, hello)
                link.setReadTimeout(decisionTimeoutMs + 60_000)

                val peerHello = FrameCodec.decodeHello(channel.remoteHello)
                val outcome = receiveFiles(
                    channel,
                    peerHello.name.take(64),
                    peerHello.platform.take(16),
                    { offer -> awaitDecision(id, offer, link) },
                    sinkFactory,
                    progressUpdater(id), // coalesce progress so the UI is not flooded
                    resumeHooks(id, link.closeable), // a dropout parks instead of failing
                )
                finish(id, outcome)
            }
        } catch (e: Exception) {
            // The receive was parked for resuming: show it as waiting for the sender instead
            // of failing it.
            if (parked.values.any { it.uiId == id }) {
                modify(id) { it.copy(status = TransferStatus.Connecting, message = "Koneksi terputus, menunggu pengirim menyambung ulang…") }
                return
            }
            // A failure before any offer was recorded has no row to update.
            if (_transfers.value.any { it.id == id }) fail(id, e)
        } finally {
            // Runs on every path, including the parked return above, so only live links stay
            // registered.
            sockets.remove(id)
        }
    }

    /**
     * Decide an offer: remember it, ask the user, and block until they answer (or time out).
     *
     * [cancel] rejects the pending offer, which ends the wait.
     */
    private fun awaitDecision(id: String, offer: IncomingOffer, link: Link): Boolean {
        // A refused device is rejected without recording its offer.
        if (isBlocked(offer.peerFingerprint)) return false
        val device = trustedDevice(offer.peerFingerprint)
        put(
            TransferState(
                id = id,
                direction = Direction.Receive,
                peerName = offer.peerName,
                files = offer.files,
                status = TransferStatus.WaitingForAccept,
                verificationCode = offer.verificationCode,
                keyVerified = device != null,
                peerPublicKey = offer.peerPublicKey,
                viaRelay = link.viaRelay,
                viaNearby = link.viaNearby,
            ),
        )
        // A continuation of a parked transfer was already accepted, so nobody needs deciding;
        // the old row is replaced by this one.
        if (offer.resuming) {
            // Only set when begin took over a parked partial; the old row is dropped because this
            // new row continues it.
            resumedFrom.remove(id)?.let { old -> _transfers.update { l -> l.filter { it.id != old } } }
            modify(id) { it.copy(status = TransferStatus.Transferring, message = "Dilanjutkan setelah koneksi terputus") }
            return true
        }
        val deferred = CompletableDeferred<Boolean>()
        val pending = PendingOffer(
            id,
            offer,
            device != null,
            deferred,
            { trust(offer.peerPublicKey, offer.peerName) },
            { block(offer.peerPublicKey, offer.peerName) },
        )
        _pendingOffers.update { it + pending }
        // null == timed out == not accepted, so no-one answering can never strand a transfer.
        val accepted = runBlocking {
            withTimeoutOrNull(decisionTimeoutMs) { deferred.await() }
        } ?: false
        // Removes by identity, so another offer with equal fields is not removed by mistake.
        _pendingOffers.update { list -> list.filter { it !== pending } }
        return accepted
    }

    /**
     * Park this receive when its connection drops before `done`, and take a parked partial
     * over when the same peer presents the same id.
     */
    private fun resumeHooks(id: String, closeable: Closeable) = object : ResumeHooks {
        // Set only by begin. If begin never runs, suspend and end do nothing, so such a receive is
        // never parked.
        private var key: ResumeKey? = null

        override fun begin(peerFingerprint: String, transferId: String, files: List<FileMeta>): PartialReceive? {
            val k = ResumeKey(peerFingerprint, transferId)
            key = k
            // Register first, then close the previous holder's socket so its receive parks,
            // and wait up to 5 s for that partial to appear.
            val displaced = activeReceives.put(k, id to closeable)
            if (displaced != null) {
                runCatching { displaced.second.close() }
                val deadline = System.currentTimeMillis() + 5_000
                // Polls every 20 ms for at most 5 s for the displaced receive to park its partial.
                // If it never appears, the remove below returns null and this attempt starts from
                // scratch instead of blocking forever.
                while (!parked.containsKey(k) && System.currentTimeMillis() < deadline) Thread.sleep(20)
            }
            val p = parked.remove(k) ?: return null
            // A resume must describe exactly the same files. On a mismatch the partial is aborted;
            // it has already been removed from parked, so no later attempt can pick it up either.
            if (p.partial.files != files) {
                p.partial.abort()
                return null
            }
            // Lets awaitDecision drop the old parked row once this resuming offer arrives, so the
            // user sees one row per transfer.
            resumedFrom[id] = p.uiId
            return p.partial
        }

        override fun suspend(partial: PartialReceive) {
            val k = key ?: return
            // A receive the user cancelled, or one that stop cut off, is dropped, not kept for
            // resuming: nothing would expire it after stop.
            if (id in cancelled || server == null) partial.abort() else parked[k] = Parked(partial, id, System.currentTimeMillis())
            // Clears the registration only if this receive still owns the key; a successor that
            // displaced it keeps its entry.
            activeReceives.computeIfPresent(k) { _, v -> if (v.first == id) null else v }
        }

        override fun end() {
            // Only the current owner of the key clears it: a displaced attempt ending late must
            // not unregister its successor.
            val k = key ?: return
            activeReceives.computeIfPresent(k) { _, v -> if (v.first == id) null else v }
        }
    }

    /** Drop parked partials whose window has passed and reflect it in their transfer rows. */
    private fun expireParked(now: Long = System.currentTimeMillis()) {
        // A removed entry is aborted and its row marked Failed in the same pass, so no row keeps
        // waiting on a partial that is gone.
        parked.entries.removeIf { (_, p) ->
            val expired = now - p.parkedAt > resumeTimeoutMs
            if (expired) {
                p.partial.abort()
                modify(p.uiId) { it.copy(status = TransferStatus.Failed, message = "Pengirim tidak menyambung ulang") }
            }
            expired
        }
    }

    /** A parked partial and the UI row that is still waiting on it. */
    private class Parked(val partial: PartialReceive, val uiId: String, val parkedAt: Long)
    /**
     * A data class, so equal peer and transfer id values find the same map entry.
     */
    private data class ResumeKey(val peer: String, val transferId: String)

    /** Throttle progress updates to ~10/s. */
    internal fun progressUpdater(id: String): ProgressListener {
        var last = 0L
        return ProgressListener { done, total ->
            val now = System.nanoTime()
            // >= 100ms, plus the first and final updates always go through so the bar reaches 100%.
            if (done == 0L || done == total || now - last >= 100_000_000L) {
                last = now
                // Reporting Transferring is what gives the row its startedAt in stamped.
                modify(id) { it.copy(status = TransferStatus.Transferring, transferred = done, total = total) }
            }
        }
    }

    internal fun finish(id: String, outcome: TransferOutcome) = modify(id) { row ->
        when (outcome) {
            is TransferOutcome.Completed ->
                row.copy(status = TransferStatus.Completed, transferred = row.total, locations = outcome.locations)
            TransferOutcome.Rejected -> row.copy(status = TransferStatus.Rejected)
            is TransferOutcome.Failed -> row.copy(status = TransferStatus.Failed, message = outcome.message)
        }
    }

    internal fun fail(id: String, cause: Exception) = modify(id) {
        if (id in cancelled) it.copy(status = TransferStatus.Cancelled) // reads fail on close too, so do not misreport it
        else it.copy(status = TransferStatus.Failed, message = cause.message ?: cause::class.java.simpleName)
    }

    private fun put(state: TransferState) = _transfers.update { list ->
        ordered(listOf(state) + list)
    }

    /** Update a row and restore the list order. */
    internal fun modify(id: String, change: (TransferState) -> TransferState) = _transfers.update { list ->
        ordered(
            list.map {
                if (it.id != id) it else stamped(it, change(it))
            },
        )
    }

    /**
     * Maintain the transfer's timeline:
     *
     *  - a row without a start time gets one when it first reports Transferring;
     *  - an active row has no end time;
     *  - a finished row keeps its first end time, whatever a late update says.
     */
    private fun stamped(old: TransferState, new: TransferState): TransferState {
        val now = System.currentTimeMillis()
        // new is a copy of old unless change cleared startedAt, so a start time, once set, is
        // kept.
        val started = if (new.startedAt != null) new.startedAt
        else if (new.status == TransferStatus.Transferring) now else null
        // Example: a row completes at t=1000 and a late update at t=1500 still shows finishedAt
        // 1000. A row that becomes active again loses its end time.
        val finished = if (new.isActive) null else (old.finishedAt ?: now)
        return new.copy(startedAt = started, finishedAt = finished)
    }

    /**
     * Active rows first, then newest first by finish time (creation time for rows not finished).
     * sortedWith is stable, so a row that put prepends stays ahead of rows with equal keys.
     */
    private fun ordered(list: List<TransferState>): List<TransferState> =
        list.sortedWith(ThenByRecencyComparator(ActiveDescendingComparator()))

    /** What to put in our beacon right now. */
    private fun announcement(): Announcement = Announcement(
        deviceName = deviceName,
        platform = platform,
        publicKeyBase64 = Base64.getEncoder().encodeToString(identity.publicKey),
        port = port,
    )
}

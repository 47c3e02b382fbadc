package id.zaldaro.desktop

import id.zaldaro.core.TrustStore
import id.zaldaro.core.TrustedDevice
import id.zaldaro.core.protocol.FrameCodec
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/** A device list kept as JSON in [file]; a missing or unreadable file reads as empty. */
internal class FileTrustStore(private val file: File) : TrustStore {
    private val serializer = ListSerializer(TrustedDevice.serializer())

    override fun load(): List<TrustedDevice> =
        runCatching { FrameCodec.json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())

    override fun save(list: List<TrustedDevice>) {
        file.parentFile?.mkdirs()
        file.writeText(FrameCodec.json.encodeToString(serializer, list))
    }
}

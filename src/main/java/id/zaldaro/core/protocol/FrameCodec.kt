package id.zaldaro.core.protocol

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class FileMeta(val name: String, val size: Long, val mimeType: String? = null)

@Serializable
data class Hello(val name: String, val platform: String)

/** The sender's offer: the files, under an id that stays the same when it reconnects. */
@Serializable
internal data class Offer(val transferId: String, val files: List<FileMeta>)

/** The receiver's answer; a resumed partial continues at byte [offset] of file [file]. */
@Serializable
internal data class Answer(val accept: Boolean, val file: Int = 0, val offset: Long = 0)

/** The receiver's last word: every file is stored. */
@Serializable
internal data class Done(val ok: Boolean = true)

/** JSON frames of the protocol. File data travels in raw frames between the offer's answer and [Done]. */
object FrameCodec {
    val json = Json { ignoreUnknownKeys = true }

    fun encodeHello(hello: Hello): ByteArray = encode(hello)

    fun decodeHello(bytes: ByteArray): Hello = decode(bytes)

    internal inline fun <reified T> encode(frame: T): ByteArray = json.encodeToString(frame).toByteArray()

    internal inline fun <reified T> decode(bytes: ByteArray): T = try {
        json.decodeFromString(bytes.decodeToString())
    } catch (e: IllegalArgumentException) {
        throw IOException("Pesan protokol tidak valid", e)
    }
}

/**
 * A name that is safe as a file in one folder: the last path part only, with characters that file
 * systems refuse (and control characters) as `_`, without leading dots or trailing dots and
 * spaces, at most 200 characters; "file" when nothing is left.
 */
fun sanitizeFileName(name: String): String {
    val last = name.substringAfterLast('/').substringAfterLast('\\')
    val clean = last.map { if (it.isISOControl() || it in "<>:\"|?*") '_' else it }.joinToString("")
        .trimStart('.', ' ').trimEnd('.', ' ').take(200)
    return clean.ifEmpty { "file" }
}

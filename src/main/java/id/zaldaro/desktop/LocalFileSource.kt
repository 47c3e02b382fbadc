/*
 * Wraps a local file as a transfer source whose metadata is read once at construction.
 */
package id.zaldaro.desktop

import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.transfer.FileSource
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files

/** Reads a local file from disk for outbound streaming. */
internal class LocalFileSource(private val file: File) : FileSource {
    override val meta: FileMeta = FileMeta(
        name = file.name,
        size = file.length(),
        mimeType = runCatching { Files.probeContentType(file.toPath()) }.getOrNull(),
    )

    override fun open(): FileInputStream = FileInputStream(file)
}

/*
 * Creates one sink per incoming transfer: bytes go to a temp file in the folder, which commit
 * renames to a sanitized, unused name and abort closes and deletes.
 */
package id.zaldaro.desktop

import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.sanitizeFileName
import id.zaldaro.core.transfer.FileSink
import id.zaldaro.core.transfer.FileSinkFactory
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes incoming files into a folder. Each transfer is written to a `.part` temp file
 * and moved to a free name on commit, using `ATOMIC_MOVE` to publish it in one step.
 */
internal class DownloadFolderSinks(private val folder: File) : FileSinkFactory {
    override fun create(meta: FileMeta): FileSink {
        folder.mkdirs()
        // The temp file is created in the target folder itself, so the later move stays on one
        // filesystem.
        val part = File.createTempFile("zaldaro-", ".part", folder)
        return object : FileSink {
            override val output = BufferedOutputStream(FileOutputStream(part))

            override fun commit(): String {
                // The free name is chosen at commit time rather than create time, so names taken
                // in the meantime are skipped.
                val target = uniqueFile(folder, sanitizeFileName(meta.name))
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
                return target.absolutePath
            }

            override fun abort() {
                runCatching { output.close() }
                part.delete()
            }
        }
    }

    private fun uniqueFile(folder: File, name: String): File {
        val base = name.substringBeforeLast('.', name)
        // Example: "a.tar.gz" gives base "a.tar" and ext ".gz", so a copy becomes "a.tar (1).gz";
        // "README" gives ext "", so a copy becomes "README (1)".
        val ext = name.substringAfterLast('.', "").let { if (it.isNotEmpty() && it != name) ".$it" else "" }
        var candidate = File(folder, name)
        var n = 1
        while (candidate.exists()) {
            candidate = File(folder, "$base ($n)$ext")
            n++
        }
        return candidate
    }
}

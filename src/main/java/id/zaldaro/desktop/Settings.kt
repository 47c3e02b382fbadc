/*
 * Stores the device name and relay URL as plain text files in the given directory, rereading them
 * on every property access.
 */
package id.zaldaro.desktop

import java.io.File
import java.net.InetAddress
import java.util.Properties

/** Small persisted settings: relay URL and device name. */
internal class Settings(dir: File) {
    private val relayFile = File(dir, "relay.txt")
    private val nameFile = File(dir, "name.txt")
    /**
     * Relay URL bundled in the classpath properties, or null when the resource, key or value is
     * missing or blank.
     */
    private val builtIn: String? = runCatching {
        Properties().apply {
            Settings::class.java.getResourceAsStream("/zaldaro.properties")?.use { load(it) }
        }.getProperty("relayUrl")
    }.getOrNull()?.takeIf { it.isNotBlank() }

    var deviceName: String
        get() = if (nameFile.exists()) {
            nameFile.readText().trim().ifBlank { defaultName() }
        } else {
            defaultName()
        }
        set(value) {
            nameFile.parentFile.mkdirs()
            nameFile.writeText(value)
        }

    var relayUrl: String?
        get() = (if (relayFile.exists()) relayFile.readText().trim() else builtIn)?.takeIf { it.isNotBlank() }
        set(value) {
            relayFile.parentFile.mkdirs()
            relayFile.writeText(value?.trim().orEmpty())
        }

    private fun defaultName(): String = runCatching {
        InetAddress.getLocalHost().hostName
    }.getOrDefault("PC")
}

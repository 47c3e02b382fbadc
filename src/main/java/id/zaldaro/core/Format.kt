/*
 * Turns byte counts, durations, speeds and epoch times into short strings in the Indonesian
 * locale. timingText combines them into one line for a transfer card, choosing running or finished
 * wording from the transfer's status.
 */
package id.zaldaro.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatting presentasi bersama. */

private val indonesian: Locale = Locale.forLanguageTag("id-ID")

/**
 * Divides by 1024 until the value is under 1024; for example, 1536 bytes gives 1.5 KB, written
 * with the Indonesian locale's decimal separator.
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble() / 1024
    var unit = 0
    // The unit index stops at TB, so larger values stay in TB with a number of 1024 or more.
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    return String.format(indonesian, "%.1f %s", value, units[unit])
}

/** Durasi ringkas dalam bahasa Indonesia, dibulatkan ke detik terdekat. */
fun formatDuration(ms: Long): String {
    // Adding 500 before integer division rounds half up: 1499 ms gives 1 dtk and 1500 ms gives 2.
    val totalSeconds = (ms + 500) / 1000
    return when {
        totalSeconds < 60 -> "$totalSeconds dtk"
        // A zero remainder is dropped, so 120 s gives "2 mnt". Past an hour, seconds are never
        // shown, so 3725 s gives "1 jam 2 mnt".
        totalSeconds < 3600 -> "${totalSeconds / 60} mnt" +
            if (totalSeconds % 60 > 0) " ${totalSeconds % 60} dtk" else ""
        else -> "${totalSeconds / 3600} jam" +
            if (totalSeconds % 3600 / 60 > 0) " ${totalSeconds % 3600 / 60} mnt" else ""
    }
}

/** Kecepatan rata-rata; null bila durasi di bawah 200 ms atau tak ada byte. */
fun formatSpeed(bytes: Long, ms: Long): String? {
    if (ms < 200 || bytes <= 0) return null
    // Converts to bytes per second; for example, 5000000 bytes over 2000 ms gives 2500000, shown
    // as about 2.4 MB/dtk.
    return "${formatBytes(bytes * 1000 / ms)}/dtk"
}

/** Format "d MMM yyyy HH.mm" dalam zona [zone] (bawaan: zona sistem). */
fun formatTime(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ofPattern("d MMM yyyy HH.mm", indonesian)
        .format(Instant.ofEpochMilli(epochMs).atZone(zone))

/**
 * Catatan waktu untuk satu kartu transfer: lama berjalan, kapan mulai/selesai,
 * dan kecepatan rata-rata.
 */
fun timingText(t: TransferState, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
    // Null if the transfer never started; while it is unfinished, elapsed time runs up to now.
    val elapsed = t.startedAt?.let { (t.finishedAt ?: now) - it }
    if (t.isActive) {
        // Only a Transferring transfer with a start time shows elapsed time and live speed; other
        // active states show the creation time.
        return if (t.status == TransferStatus.Transferring && elapsed != null) {
            listOfNotNull(
                "Berjalan ${formatDuration(elapsed)}",
                formatSpeed(t.transferred, elapsed),
            ).joinToString(" · ")
        } else {
            "Mulai ${formatTime(t.createdAt, zone)}"
        }
    }
    val ending = when (t.status) {
        TransferStatus.Completed -> if (t.direction == Direction.Receive) "Diterima" else "Terkirim"
        TransferStatus.Rejected -> "Ditolak"
        TransferStatus.Cancelled -> "Dibatalkan"
        else -> "Berhenti"
    }
    // Speed appears only for Completed transfers and uses total rather than transferred bytes; the
    // time falls back to createdAt when finishedAt is null.
    return listOfNotNull(
        "$ending ${formatTime(t.finishedAt ?: t.createdAt, zone)}",
        elapsed?.let { formatDuration(it) },
        elapsed?.takeIf { t.status == TransferStatus.Completed }?.let { formatSpeed(t.total, it) },
    ).joinToString(" · ")
}

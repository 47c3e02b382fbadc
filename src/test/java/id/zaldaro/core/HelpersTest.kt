/*
 * Checks the helpers that have no network side: byte, duration and speed formatting and the timing
 * line built from them, the abuse report body and its mailto link, and the normalizing of short
 * codes, file names and device names. Expected strings use a comma as the decimal separator.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.sanitizeFileName
import id.zaldaro.core.relay.RelayClient
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HelpersTest {
    @Test
    fun `formats bytes, durations, speeds and timing`() {
        assertEquals("1023 B", formatBytes(1023))
        // 1536 / 1024 = 1.5, printed with one decimal; the 2048 TB case shows TB is the largest
        // unit, with no further step up.
        assertEquals("1,5 KB", formatBytes(1536))
        assertEquals("2048,0 TB", formatBytes(2048L shl 40))
        // Seconds are rounded half up, so 1499 ms gives 1 and 1500 gives 2; a zero seconds part is
        // dropped, as with 120000.
        assertEquals("1 dtk", formatDuration(1499))
        assertEquals("2 dtk", formatDuration(1500))
        assertEquals("2 mnt 5 dtk", formatDuration(125_000))
        assertEquals("2 mnt", formatDuration(120_000))
        assertEquals("1 jam 1 mnt", formatDuration(3_660_000))
        // 5000 bytes in 2 s is 2500 B/s, about 2.44 KB/s, shown as 2,4; a 199 ms window yields no
        // speed at all.
        assertEquals("2,4 KB/dtk", formatSpeed(5000, 2000))
        assertNull(formatSpeed(5000, 199))
        val t = TransferState("1", Direction.Receive, "B", listOf(FileMeta("a", 5000)), TransferStatus.Completed, 5000,
            createdAt = 0, startedAt = 0, finishedAt = 2000)
        // UTC is fixed, so the date is the epoch. The finished row is timed from startedAt to
        // finishedAt, which is 2 s.
        assertEquals("Diterima 1 Jan 1970 00.00 · 2 dtk · 2,4 KB/dtk", timingText(t, zone = ZoneOffset.UTC))
        val running = t.copy(status = TransferStatus.Transferring, finishedAt = null)
        // A running row is measured up to now: 5000 bytes in 3 s is about 1.63 KB/s, shown as 1,6.
        assertEquals("Berjalan 3 dtk · 1,6 KB/dtk", timingText(running, now = 3000, zone = ZoneOffset.UTC))
    }

    @Test
    fun `abuse report lists the sender, at most ten files and the route`() {
        val key = KeyPair.generate().publicKey
        val t = TransferState("1", Direction.Receive, "Budi", (1..12).map { FileMeta("f$it", 1) }, TransferStatus.Completed,
            peerPublicKey = key, viaRelay = true, viaNearby = true)
        val body = AbuseReport.body(t)
        assertTrue("ID pengirim: ${fingerprintOf(key)}" in body)
        assertTrue("Ruang relay pengirim: ${RelayClient.roomFor(key)}" in body)
        assertTrue("Jalur: internet (relay)" in body)
        // Twelve files are listed as the first ten followed by an ellipsis.
        assertTrue("File: f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, …" in body)
        assertFalse("ID pengirim" in AbuseReport.body(t.copy(peerPublicKey = ByteArray(5))))
        // Spaces in the body are encoded as %20, not as +.
        assertTrue(AbuseReport.mailto("a b").endsWith("&body=a%20b"))
    }

    @Test
    fun `short codes and file names are normalized`() {
        assertEquals("AB2C3", ShortCode.normalize("ab2-c3"))
        assertEquals("K7M4Q", ShortCode.normalize(" k7m 4q "))
        // AB2C0 differs from a valid code only in its last character, so 0 is rejected; AB2C is
        // one character short of five.
        assertNull(ShortCode.normalize("AB2C0"))
        assertNull(ShortCode.normalize("AB2C"))
        // Only the last path segment survives with either separator, reserved characters become
        // underscores, and .. becomes file.
        assertEquals("passwd", sanitizeFileName("../../etc/passwd"))
        assertEquals("a_b_.txt", sanitizeFileName("a:b?.txt"))
        assertEquals("x.txt", sanitizeFileName("C:\\Users\\x.txt"))
        assertEquals("file", sanitizeFileName(".."))
        assertEquals("Laptop Budi", cleanDeviceName("  Laptop\n Budi "))
    }
}

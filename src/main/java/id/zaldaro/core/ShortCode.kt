package id.zaldaro.core

/**
 * Kode pendek 5 karakter beserta waktu kedaluwarsanya.
 */
data class ShortCode(val code: String, val expiresAt: Long) {
    companion object {
        /** Angka 2-9 dan huruf besar tanpa I, L dan O. */
        const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        const val LENGTH = 5

        /** Huruf kecil diterima, spasi dan tanda hubung diabaikan; null bila kode tidak valid. */
        fun normalize(text: String): String? {
            // Example: "ab2-c3" becomes "AB2C3", which is valid. Any 0, 1, I, L or O gives null.
            val c = text.uppercase().filter { it != ' ' && it != '-' }
            return c.takeIf { it.length == LENGTH && it.all { ch -> ch in ALPHABET } }
        }
    }
}

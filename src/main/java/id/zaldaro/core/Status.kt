package id.zaldaro.core

enum class Direction { Send, Receive }

enum class TransferStatus { Connecting, WaitingForAccept, Transferring, Completed, Rejected, Cancelled, Failed }

enum class RelayStatus { Off, Connecting, Online, Error }

data class RelayState(val status: RelayStatus, val message: String? = null)

/** Waits before each reconnect of an interrupted send; their count is the number of retries. */
val RETRY_DELAYS_MS: List<Long> = listOf(1_000L, 3_000L, 10_000L)

/** A device name as shown to others: one line, no control characters, at most 64 characters. */
fun cleanDeviceName(name: String): String =
    name.map { if (it.isISOControl()) ' ' else it }.joinToString("").trim().replace(Regex("\\s+"), " ").take(64)

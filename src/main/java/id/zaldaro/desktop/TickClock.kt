package id.zaldaro.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Writes the current time into [now] once a second, until cancelled.
 */
internal suspend fun tickClock(now: MutableState<Long>) {
    // The first write lands after one second; cancellation ends the loop at delay.
    while (true) {
        delay(1_000L)
        now.value = System.currentTimeMillis()
    }
}

/*
 * Relay failures as an IOException, so ordinary I/O error handling catches them.
 */
package id.zaldaro.core.relay

import java.io.IOException

class RelayException(message: String, cause: Throwable? = null) : IOException(message, cause)

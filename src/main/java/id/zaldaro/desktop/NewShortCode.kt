package id.zaldaro.desktop

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.ShortCode

/**
 * Creates a fresh short code from the node.
 */
internal fun newShortCode(node: ZaldaroNode): ShortCode = node.createShortCode()

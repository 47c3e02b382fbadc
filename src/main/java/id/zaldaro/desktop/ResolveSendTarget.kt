package id.zaldaro.desktop

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.SendTarget

/**
 * Resolves a short code to a send target through the node.
 */
internal fun resolveSendTarget(node: ZaldaroNode, code: String): SendTarget? =
    node.resolveShortCode(code)

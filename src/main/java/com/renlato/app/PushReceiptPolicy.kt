/*
 * A push is accepted only while push is active and PushPayload.destination yields a URL.
 */
package com.renlato.app

object PushReceiptPolicy {
    fun accepts(
        active: Boolean,
        savedOrigin: String?,
        baseUrl: String?,
        path: String?
    ): Boolean = active && PushPayload.destination(savedOrigin, baseUrl, path) != null
}

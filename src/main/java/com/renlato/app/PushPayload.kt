/*
 * Builds notification text from a push data map and decides which URL, if any, a tap may open.
 * parse fills title, body and tag with fallbacks and length caps, and hands base_url and path to
 * destination. destination runs both the pushed base_url and the saved server through
 * ServerUrl.normalize, and it gives back a URL only when both name the same host and port and the
 * path is a plain absolute path.
 */
package com.renlato.app

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

data class PushPayload(
    val title: String,
    val body: String,
    val tag: String,
    val destination: String?
) {
    companion object {
        fun parse(
            data: Map<String, String>,
            savedOrigin: String?,
            defaultTitle: String,
            defaultBody: String
        ): PushPayload {
            return PushPayload(
                title = data["title"].orEmpty().ifBlank { defaultTitle }.take(160),
                body = data["body"].orEmpty().ifBlank { defaultBody }.take(500),
                tag = data["tag"].orEmpty().ifBlank { data["path"].orEmpty().ifBlank { "general" } }.take(160),
                destination = destination(savedOrigin, data["base_url"], data["path"])
            )
        }

        fun destination(
            savedOrigin: String?,
            baseUrl: String?,
            path: String?
        ): String? {
            if (savedOrigin == null || baseUrl == null || path == null) {
                return null
            }

            val pushOrigin = ServerUrl.normalize(baseUrl) ?: return null
            val configuredOrigin = ServerUrl.normalize(savedOrigin) ?: return null
            val pushUri = URI(pushOrigin)
            val configuredUri = URI(configuredOrigin)

            val pushHost = pushUri.host?.lowercase(Locale.ROOT)?.removePrefix("www.")
            val configuredHost = configuredUri.host?.lowercase(Locale.ROOT)?.removePrefix("www.")
            if (pushHost != configuredHost || pushUri.port != configuredUri.port) {
                return null
            }
            // This rejects relative paths, protocol-relative "//host" forms and backslashes before
            // URI parsing.
            if (!path.startsWith('/') || path.startsWith("//") || path.contains('\\')) {
                return null
            }

            try {
                val parsedPath = URI(path)
                if (parsedPath.scheme != null || parsedPath.rawAuthority != null) {
                    return null
                }
            } catch (_: URISyntaxException) {
                return null
            }

            return configuredOrigin + path
        }
    }
}

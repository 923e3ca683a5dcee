package com.renlato.app

import java.net.URI

/**
 * Whether a main-frame navigation is a logout that should remove this device's push token.
 *
 * Only a main-frame GET with a non-blank token qualifies. Source and target must both be HTTPS and
 * identify the configured server origin exactly, including port. The target must use the exact
 * logout path; unrelated same-origin paths whose names contain `logout` do not qualify.
 */
object LogoutRoute {
    fun shouldUnregister(
        serverOrigin: String,
        currentUrl: String?,
        targetUrl: String,
        isMainFrame: Boolean,
        method: String,
        token: String,
    ): Boolean {
        if (!isMainFrame) return false
        // The comparison is case-sensitive, so "get" does not qualify.
        if (method != "GET") return false
        if (token.isBlank()) return false
        val configuredOrigin = parse(serverOrigin) ?: return false
        // With no current page there is no source to check, so the navigation never qualifies.
        val source = parse(currentUrl ?: return false) ?: return false
        val target = parse(targetUrl) ?: return false
        return target.path == "/web/session/logout" &&
            listOf(source, target).all { url ->
                url.scheme.equals("https", ignoreCase = true) &&
                    url.host.equals(configuredOrigin.host, ignoreCase = true) &&
                    url.port == configuredOrigin.port
            }
    }

    private fun parse(value: String): URI? = try {
        URI(value)
    } catch (_: Exception) {
        null
    }
}

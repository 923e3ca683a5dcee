package com.renlato.app

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Decide where a navigation lands, so only same-site links load **in-place** while every other
 * link leaves to the external app / browser.
 *
 * In-app allow-list: the configured server's host, compared on the bare host with `www.` folded so
 * `example.example` and `www.example.example` match, plus the `blob:` / `about:` / `data:` internals.
 * Only a real host equality matches; other subdomains or a merely shared suffix do not.
 * Everything else — cross-origin `https`, `mailto:`, `tel:`, custom app links — falls to `EXTERNAL`.
 */
object LinkRouter {

    fun route(serverOrigin: String, url: String): Route {
        if (sameSite(serverOrigin, url)) return Route.IN_APP
        // An unparseable URL has a null scheme, which is not an internal scheme, so malformed
        // links always route EXTERNAL.
        val scheme = parse(url)?.scheme?.lowercase(Locale.ROOT)
        return if (scheme in INTERNAL_SCHEMES) Route.IN_APP else Route.EXTERNAL
    }

    private val WEB_SCHEMES = setOf("http", "https")

    /**
     * Whether [url] is same-site with the app's configured [serverOrigin]: it is an `http`/`https`
     * URL whose bare host (any path/port) equals the server's bare host. Mirrors [route]'s primary
     * in-app test, but WITHOUT the `blob:`/`about:`/`data:` half.
     *
     * Returns `false` (treat as not same-site) whenever either URL is malformed or carries a host-less
     * scheme, so a pathological input can never land on the same-site branch.
     */
    fun sameSite(serverOrigin: String, url: String?): Boolean {
        if (url == null) return false
        val dest = parse(url) ?: return false
        // Relative URLs have no scheme and are rejected here.
        val scheme = dest.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme !in WEB_SCHEMES) return false
        // A server origin that fails to parse or has no host makes every URL not same-site.
        val server = bareHost(parse(serverOrigin)) ?: return false
        return bareHost(dest) == server
    }

    private fun parse(url: String): URI? = try {
        URI(url)
    } catch (_: URISyntaxException) {
        null
    }

    /** The lowercased host with a leading `www.` folded, or null when the URI carries no host. */
    private fun bareHost(uri: URI?): String? = uri?.host?.lowercase(Locale.ROOT)?.removePrefix("www.")

    private val INTERNAL_SCHEMES = setOf("blob", "about", "data")
}

package com.renlato.app

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Normaliza la dirección que el usuario escribe en la pantalla de bienvenida. */
object ServerUrl {

    /**
     * Acepta `miempresa.com`, `https://miempresa.com` o `HTTPS://App.Example.com/`.
     * Devuelve `https://` + host en minúsculas, con el puerto solo si no es 443,
     * o null si no es HTTPS o no es válida.
     */
    fun normalize(input: String): String? {
        val raw = input.trim()
        // Inner whitespace makes the address invalid instead of being removed.
        if (raw.isEmpty() || raw.any(Char::isWhitespace)) return null

        val withScheme = if ("://" !in raw) "https://$raw" else raw

        val uri = try {
            URI(withScheme)
        } catch (_: URISyntaxException) {
            return null
        }

        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        // Addresses with user info, such as "user@host", are rejected.
        if (uri.userInfo != null) return null

        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        // Rechaza nombres sin punto, como localhost.
        if ('.' !in host) return null

        val port = uri.port
        return if (port == -1 || port == 443) "https://$host" else "https://$host:$port"
    }
}

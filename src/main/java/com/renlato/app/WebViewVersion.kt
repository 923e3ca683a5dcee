package com.renlato.app

object WebViewVersion {
    // Extrae el major del versionName de WebView ("120.0.6099.144" -> 120).
    // Devuelve null si versionName es nulo o no numérico.
    fun major(versionName: String?): Int? {
        // A name without a dot is parsed whole: "120" gives 120.
        return versionName?.substringBefore('.')?.toIntOrNull()
    }

    // Extrae el major del UA de Android System WebView ("Chrome/120.0...").
    fun majorFromUserAgent(userAgent: String?): Int? {
        // Takes the first match; "Chrome/abc" gives null.
        val match = Regex("""(?:Chrome|CriOS)/(\d+)""").find(userAgent.orEmpty())
        return match?.groupValues?.get(1)?.toIntOrNull()
    }

    // true si el major es menor que 110.
    // null = desconocido: no se considera viejo.
    fun isOld(major: Int?): Boolean = major != null && major < 110
}

package com.renlato.app

object UserAgent {
    /** Token que se quita del user agent base. */
    private const val ODOO_APP_TOKEN = "OdooMobile"

    fun build(base: String, versionName: String): String {
        // Removing the token can leave double spaces. These are collapsed and the ends trimmed
        // before the suffix is added.
        val cleaned = base.replace(ODOO_APP_TOKEN, "")
            .replace(Regex(" {2,}"), " ")
            .trim()
        return "$cleaned RenlaTo/$versionName"
    }
}

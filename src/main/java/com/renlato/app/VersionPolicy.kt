package com.renlato.app

import java.net.URI

object VersionPolicy {
    fun decide(
        installedCode: Int,
        latestCode: Int,
        minCode: Int,
        downloadUrl: String,
        dismissedCode: Int
    ): VersionNotice {
        // Solo se ofrece actualizar si la URL es https válida y con host; si no, NONE
        val uri = try {
            URI(downloadUrl)
        } catch (e: Exception) {
            return VersionNotice.NONE
        }
        // Scheme match ignores case; an https URI without a host, like "https:foo", is rejected.
        if (!"https".equals(uri.scheme, ignoreCase = true) || uri.host.isNullOrBlank()) {
            return VersionNotice.NONE
        }
        // Checked first and ignores dismissedCode, so a required update cannot be dismissed.
        if (minCode > installedCode) return VersionNotice.REQUIRED
        if (latestCode > installedCode && latestCode != dismissedCode) {
            return VersionNotice.OPTIONAL
        }
        return VersionNotice.NONE
    }
}

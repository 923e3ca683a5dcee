package com.renlato.app

import android.webkit.JavascriptInterface

/**
 * Puente JS `BalmasedaApp`. Los métodos corren en el hilo del puente del WebView y solo
 * actúan con una página del servidor configurado; si no, no hacen nada y devuelven "".
 */
class AppBridge(private val activity: MainActivity) {

    private fun sameSite(): Boolean = LinkRouter.sameSite(activity.serverOrigin, activity.currentUrl)

    /**
     * Token de push guardado, para que la página registre el dispositivo. Reactiva el push,
     * que se apaga al cerrar sesión y al cambiar de servidor.
     */
    @JavascriptInterface
    fun getPushToken(): String {
        if (!sameSite()) return ""
        Prefs.setPushActive(activity, true)
        return Prefs.getPushToken(activity)
    }

    @JavascriptInterface
    fun changeServer() {
        if (sameSite()) activity.runOnUiThread { activity.openChangeServer() }
    }

    @JavascriptInterface
    fun showBatteryGuide() {
        if (sameSite()) activity.runOnUiThread { activity.showBatteryGuide() }
    }

    /** Lo llama el script de Downloads.blobScriptFor con el contenido del blob. */
    @JavascriptInterface
    fun saveBlob(base64: String, name: String, mimeType: String) {
        if (sameSite()) Downloads.saveBlob(activity, base64, name, mimeType)
    }
}

/*
 * Deletes all WebView web storage and cookies, then calls onDone once cookie removal finishes.
 */
package com.renlato.app

import android.webkit.CookieManager
import android.webkit.WebStorage

object Session {
    fun clear(onDone: () -> Unit) {
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies { onDone() }
    }
}

package com.renlato.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Puente JS BalmasedaApp y descargas del WebView. */
@RunWith(RobolectricTestRunner::class)
class BridgeAndDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var bridge: AppBridge

    @Before
    fun setUp() {
        TestHost.startFirebase()
        Prefs.setServer(app, "https://erp.example")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface("BalmasedaApp") as AppBridge
        // La tabla MIME del sistema
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // These mappings let safeFileName add an extension: they give "download.csv" and
        // "informe.pdf" below, while application/x-desconocido stays unmapped and leaves "informe"
        // bare.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("csv", "text/csv")
    }

    private fun onPage(url: String) =
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, url, null)

    @Test
    fun pushTokenOnlyForTheServersPagesAndTurnsPushOn() {
        Prefs.setPushToken(app, "tok-1")
        Prefs.setPushActive(app, false)
        // A page from another origin gets "" and push stays off, because getPushToken returns
        // before touching Prefs; on the server's origin the stored token comes back and push is
        // switched on.
        onPage("https://otro.example/odoo")
        assertEquals("", bridge.getPushToken())
        assertFalse(Prefs.isPushActive(app))
        onPage("https://erp.example/odoo")
        assertEquals("tok-1", bridge.getPushToken())
        assertTrue(Prefs.isPushActive(app))
    }

    @Test
    fun changeServerOpensThePicker() {
        onPage("https://erp.example/odoo")
        // The test runs on the main thread, so runOnUiThread in the bridge runs openChangeServer
        // at once and the started intent can be read straight away.
        bridge.changeServer()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ServerActivity::class.java.name, opened.component!!.className)
        assertEquals("com.renlato.app.CHANGE_SERVER", opened.action)
    }

    @Test
    fun batteryGuideOpensTheAppsSettings() {
        onPage("https://erp.example/odoo")
        bridge.showBatteryGuide()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.battery_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.settle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals(Uri.parse("package:com.renlato.app"), opened.data)
    }

    @Test
    fun saveBlobWritesIntoDownloads() {
        onPage("https://erp.example/odoo")
        val media = shadowOf(app.contentResolver)
        // Inserts get ids 1 and 2 in call order, so the streams registered at Downloads/1 and
        // Downloads/2 receive the first and second blob.
        media.setNextDatabaseIdForInserts(1)
        val files = listOf(ByteArrayOutputStream(), ByteArrayOutputStream())
        files.forEachIndexed { i, out -> media.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${i + 1}"), out) }
        fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

        bridge.saveBlob(base64("%PDF-1.4"), "informe.pdf", "application/pdf")
        // An empty name becomes "download" and, having no extension, gets "csv" from the text/csv
        // mapping: "download.csv".
        bridge.saveBlob(base64("a;b\n1;2\n"), "", "text/csv")
        assertEquals(listOf("%PDF-1.4", "a;b\n1;2\n"), files.map { it.toString() })
        assertEquals(
            listOf("informe.pdf", "download.csv"),
            media.insertStatements.map { it.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME) },
        )
        assertEquals(app.getString(R.string.download_done), ShadowToast.getTextOfLatestToast())

        // '%' is not base64, so decoding throws, Downloads.saveBlob catches it and the failure
        // toast replaces the success one.
        bridge.saveBlob("no es base64 %%", "x.txt", "text/plain")
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadListenerQueuesHttpsAndScriptsBlobs() {
        CookieManager.getInstance().setCookie("https://erp.example", "session_id=abc")
        val listener = shadowOf(activity.webView).downloadListener
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

        // The ':' in the header's file name is forbidden, so the title comes out as
        // "in_forme.pdf".
        listener.onDownloadStart("https://erp.example/web/content/5", "UA/1", "attachment; filename=\"in:forme.pdf\"", "application/pdf", 10)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("in_forme.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session_id=abc" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        val blob = "blob:https://erp.example/5f1c"
        // A blob: URL is not queued; instead a script is evaluated that embeds the URL quoted the
        // way blobScriptFor quotes it.
        listener.onDownloadStart(blob, "UA/1", null, "", 0)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains(JSONObject.quote(blob)))

        // An ftp: URL is neither queued (the count stays 1) nor scripted (the last script is still
        // the blob's, holding "5f1c").
        listener.onDownloadStart("ftp://erp.example/a.pdf", "UA/1", null, "application/pdf", 0)
        assertEquals(1, manager.requestCount)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("5f1c"))
    }

    @Test
    fun safeFileNameRules() {
        // Every forbidden character becomes '_', and since ".txt" is kept the null MIME type is
        // never consulted.
        assertEquals("a_b_c_d_e_f_g_h_i_j.txt", Downloads.safeFileName("a/b\\c:d*e?f\"g<h>i|j.txt", null))
        assertEquals("x_y.pdf", Downloads.safeFileName("x\u0007y.pdf", "application/pdf"))
        // trim gives "..hidden.txt", trimStart('.') drops the leading dots and the last trim has
        // nothing left to remove.
        assertEquals("hidden.txt", Downloads.safeFileName("  ..hidden.txt ", "text/plain"))
        assertEquals("informe.pdf", Downloads.safeFileName("informe", "application/pdf"))
        assertEquals("informe", Downloads.safeFileName("informe", "application/x-desconocido"))
        // Only dots: trimStart empties the name, so the base is "download"; with no extension and
        // a null MIME type nothing is added.
        assertEquals("download", Downloads.safeFileName("...", null))
    }
}

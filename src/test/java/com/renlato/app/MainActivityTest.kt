package com.renlato.app

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/** El cliente web (MainActivity): carga, errores, enlaces, cierre de sesión y avisos. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val origin = "https://erp.example"

    @Before
    fun setUp() {
        TestHost.startFirebase()
        Prefs.setServer(app, origin)
    }

    private fun open(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun client(activity: MainActivity): WebViewClient = shadowOf(activity.webView).webViewClient

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val failure = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun panel(activity: MainActivity) = activity.findViewById<View>(R.id.error_panel).visibility

    /** Diálogo en pantalla con ese título, o null. */
    private fun dialogTitled(title: Int): AlertDialog? = ShadowAlertDialog.getShownDialogs()
        .filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && shadowOf(it).title == app.getString(title) }

    @Test
    fun loadsTheWebClientOfTheSavedServer() {
        val web = open().webView
        assertEquals("$origin/web", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun mainFrameErrorsShowThePanelAndRetryRecovers() {
        val activity = open()
        val web = activity.webView
        val client = client(activity)
        // Un subrecurso que falla o una página 4xx no muestran el panel
        client.onReceivedError(web, request("$origin/favicon.ico", mainFrame = false), failure)
        client.onReceivedHttpError(web, request("$origin/web"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(View.GONE, panel(activity))

        client.onPageStarted(web, "$origin/web", null)
        client.onReceivedError(web, request("$origin/web"), failure)
        assertEquals(View.VISIBLE, panel(activity))
        // Retry before any page loaded: spinner state, start URL again
        web.loadUrl("about:blank")
        // Loading about:blank first means the lastLoadedUrl check below can only pass if Retry
        // loaded the start URL again, not because of the launch load.
        val retry = activity.findViewById<View>(R.id.retry_button)
        retry.performClick()
        // Retry is disabled while the load runs and enabled again once onPageFinished arrives,
        // with the panel hidden.
        assertFalse(retry.isEnabled)
        assertEquals("$origin/web", shadowOf(web).lastLoadedUrl)
        client.onPageStarted(web, "$origin/web", null)
        client.onPageFinished(web, "$origin/web")
        assertEquals(View.GONE, panel(activity))
        assertTrue(retry.isEnabled)

        // 5xx, then a bad certificate: panel again; Retry now reloads the page
        client.onReceivedHttpError(web, request("$origin/web"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        assertEquals(View.VISIBLE, panel(activity))
        retry.performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        var cancelled = false
        // The handler only records whether cancel was called; the client is expected to cancel
        // rather than proceed, and to show the panel again.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // A fresh start and finish clear the 502 panel, so the panel seen after the SSL error
        // comes from that error alone.
        client.onPageStarted(web, "$origin/web", null)
        client.onPageFinished(web, "$origin/web")
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "$origin/web"))
        assertTrue(cancelled)
        assertEquals(View.VISIBLE, panel(activity))
    }

    @Test
    fun backWalksHistoryButMovesTheTaskBackOverThePanel() {
        val activity = open()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        // Once the error panel is shown, back leaves goBack at 1 and moves the task to the
        // background instead.
        activity.showError()
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun sameSiteLinksStayOthersGoOutAndTheLoadedOriginIsAdopted() {
        val activity = open()
        val client = client(activity)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://www.erp.example/odoo/discuss")))
        // Other hosts are handed out through an intent carrying the URL, and true stops the
        // WebView from loading them.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.example/x")))
        assertEquals(Uri.parse("https://maps.example/x"), shadowOf(activity).nextStartedActivity.data)

        client.onPageFinished(activity.webView, "https://www.erp.example/web")
        assertEquals("https://www.erp.example", Prefs.getServer(app))
        assertEquals("https://www.erp.example", activity.serverOrigin)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("__balmasedaNames"))
    }

    @Test
    fun logoutUnregistersTheTokenFirst() {
        // The stub's list records each server path called, so the unregister call can be checked
        // at the end.
        val calls = TestHost.stub()
        Prefs.setPushToken(app, "tok-1")
        CookieManager.getInstance().setCookie(origin, "session_id=abc")
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.notify(7, NotificationCompat.Builder(app, "mensajes").setSmallIcon(R.drawable.ic_notification).build())
        val activity = open()
        val client = client(activity)
        client.onPageStarted(activity.webView, "$origin/odoo", null)

        // A path that merely contains "logout" is routed as usual
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$origin/odoo/logout-help")))
        val logout = "$origin/web/session/logout"
        // The exact logout path is intercepted (true), and push is already off and the posted
        // notification cleared when the call returns.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(logout)))
        assertFalse(Prefs.isPushActive(app))
        assertEquals(0, shadowOf(notifications).size())
        // The logout page is waited for rather than expected at once; the only /balmaseda_app call
        // is the unregister of tok-1.
        TestHost.waitUntil("logout page") { shadowOf(activity.webView).lastLoadedUrl == logout }
        assertEquals(listOf("/balmaseda_app/unregister tok-1"), calls.filter { it.startsWith("/balmaseda_app") })
    }

    @Test
    fun optionalUpdateOffersLaterAndRemembersIt() {
        // latest 3 with min 1 makes the notice optional, so it has a negative button.
        TestHost.stub(latest = 3, min = 1)
        open()
        TestHost.waitUntil("update notice") { dialogTitled(R.string.update_title) != null }
        // Choosing later stores 3 as the dismissed version, so the next launch with the same feed
        // shows no notice.
        dialogTitled(R.string.update_title)!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestHost.settle()
        assertEquals(3, Prefs.getDismissedVersionCode(app))
        // reset empties the shown-dialog list, so dialogTitled can only find a notice from the
        // second launch.
        ShadowAlertDialog.reset()
        open()
        TestHost.settle()
        assertNull(dialogTitled(R.string.update_title))
    }

    @Test
    fun requiredUpdateCannotBeDismissedAndDownloadOpensTheUrl() {
        TestHost.stub(latest = 3, min = 3, url = "https://updates.example/renlato-3.apk")
        val activity = open()
        TestHost.waitUntil("update notice") { dialogTitled(R.string.update_title) != null }
        val dialog = dialogTitled(R.string.update_title)!!
        // The required notice has no visible negative button, back leaves it open, and Download
        // opens the feed's URL without closing it.
        assertNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).takeIf { it.visibility == View.VISIBLE })
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Uri.parse("https://updates.example/renlato-3.apk"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun badUpdateFeedsShowNothingAndAreNotCached() {
        // Two feeds that must be ignored: a min (4) above latest (3), and an http rather than
        // https URL.
        for ((min, url) in listOf(4 to "https://updates.example/renlato.apk", 1 to "http://updates.example/renlato.apk")) {
            val calls = TestHost.stub(latest = 3, min = min, url = url)
            // The check time is zeroed on each pass so that the second launch asks the feed again,
            // which the wait on the new call list needs.
            Prefs.setVersionCheckedAt(app, 0)
            open()
            TestHost.waitUntil("feed call") { calls.contains("/push/v1/app_version") }
            TestHost.settle()
            // url is the assertion message, naming which feed failed; nothing is shown and nothing
            // is cached in getVersionInfo.
            assertNull(url, dialogTitled(R.string.update_title))
            assertNull(url, Prefs.getVersionInfo(app))
        }
    }

    @Test
    fun oldWebViewWarnsOncePerMajorAndTheUpdateNoticeWaits() {
        val calls = TestHost.stub(latest = 3, min = 1)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "100.0.4896.127" })
        open()
        val warning = dialogTitled(R.string.webview_old_title)!!
        TestHost.waitUntil("feed call") { calls.contains("/push/v1/app_version") }
        TestHost.settle()
        // WebView 100 is old, so its warning is up; the feed has answered, yet the update notice
        // is held back and appears only after the warning is dismissed.
        assertNull(dialogTitled(R.string.update_title))
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil("update notice") { dialogTitled(R.string.update_title) != null }

        ShadowAlertDialog.reset()
        // A second launch on major 100 warns no more, but 105 is a new major and is still old
        // enough to warn again.
        open()
        assertNull(dialogTitled(R.string.webview_old_title))
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "105.0.1" })
        open()
        assertTrue(dialogTitled(R.string.webview_old_title) != null)
    }
}

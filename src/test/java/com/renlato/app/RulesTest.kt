/*
 * Plain JUnit tests, without Robolectric, of the app's pure rule objects, from address normalizing
 * and link routing to push payloads, the update notice and the keyboard submit key. Each test
 * feeds one object inputs that reach its branches in turn and compares the results, so a changed
 * rule fails just its own test.
 */
package com.renlato.app

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Las reglas de las que dependen los trabajos, cada rama una vez. */
class RulesTest {
    private val erp = "https://erp.example"

    @Test
    fun serverUrl() {
        // Spaces are trimmed and https added, upper case is lowered and the trailing slash
        // dropped, and port 443 and the path are removed while 8443 stays.
        assertEquals(erp, ServerUrl.normalize(" erp.example "))
        assertEquals("https://app.example.com", ServerUrl.normalize("HTTPS://App.Example.com/"))
        assertEquals(erp, ServerUrl.normalize("https://erp.example:443/web"))
        assertEquals("https://erp.example:8443", ServerUrl.normalize("erp.example:8443"))
        // Blank, no dot, http and inner spaces: ServerActivityTest
        assertNull(ServerUrl.normalize("ana@erp.example"))
        // User info in the address, or a | in the path, makes normalize return null.
        assertNull(ServerUrl.normalize("https://erp.example/a|b"))
    }

    @Test
    fun linkRouter() {
        // Case, a www prefix and a port are ignored when matching the host, and blob: URLs of the
        // same origin and about:blank stay too. Another subdomain, a look-alike host, mailto: and
        // an address with a space go out.
        assertEquals(Route.IN_APP, LinkRouter.route(erp, "https://WWW.erp.example:8069/odoo"))
        assertEquals(Route.IN_APP, LinkRouter.route(erp, "blob:https://erp.example/5f1c"))
        assertEquals(Route.IN_APP, LinkRouter.route(erp, "about:blank"))
        assertEquals(Route.EXTERNAL, LinkRouter.route(erp, "https://app.erp.example/odoo"))
        assertEquals(Route.EXTERNAL, LinkRouter.route(erp, "https://notaerp.example/odoo"))
        assertEquals(Route.EXTERNAL, LinkRouter.route(erp, "mailto:ana@erp.example"))
        assertEquals(Route.EXTERNAL, LinkRouter.route(erp, "https://erp.example/a b"))
        // sameSite is false for no URL, a relative one, or a base that is not an origin.
        assertFalse(LinkRouter.sameSite(erp, null))
        assertFalse(LinkRouter.sameSite(erp, "/odoo"))
        assertFalse(LinkRouter.sameSite("no es un origen", "https://erp.example/odoo"))
    }

    @Test
    fun loadState() {
        val state = LoadState()
        state.onRetry()
        state.onMainFrameError()
        assertTrue(state.errorVisible)
        assertFalse(state.retrying)
        // A finish of the failed load keeps the error page
        state.onPageFinished(sameSite = true)
        assertTrue(state.errorVisible)
        // Only a new start lets a finish clear the error, and a cross-site finish does not count
        // as loaded.
        state.onPageStarted()
        state.onPageFinished(sameSite = false)
        assertFalse(state.errorVisible)
        assertFalse(state.loadedOnce)
        state.onPageStarted()
        state.onPageFinished(sameSite = true)
        assertTrue(state.loadedOnce)
        // loadedOnce, once set by a same-site finish, survives a later error.
        state.onMainFrameError()
        assertTrue(state.loadedOnce)
    }

    @Test
    fun logoutRoute() {
        val page = "$erp/odoo"
        val logout = "$erp/web/session/logout"
        // The defaults form the one accepted logout. Each assertion below changes a single
        // argument: the frame, the method's spelling, a blank token, a missing, http or foreign
        // current page, and a target on another port.
        fun route(current: String? = page, target: String = logout, mainFrame: Boolean = true, method: String = "GET", token: String = "tok") =
            LogoutRoute.shouldUnregister(erp, current, target, mainFrame, method, token)
        assertTrue(route())
        assertFalse(route(mainFrame = false))
        assertFalse(route(method = "get"))
        assertFalse(route(token = " "))
        assertFalse(route(current = null))
        assertFalse(route(current = "http://erp.example/odoo"))
        assertFalse(route(target = "https://erp.example:8443/web/session/logout"))
        assertFalse(route(current = "https://otro.example/odoo"))
    }

    @Test
    fun odooProbeInterpret() {
        // A 200 needs result.server_version to give Ok, and other codes become NotOdoo with "HTTP
        // <code>". A redirect to the www host yields its origin with the path dropped, while one
        // to the same origin keeps the code as the reason and one to http is invalid.
        assertEquals(ProbeStep.Ok(erp), OdooProbe.interpret(erp, 200, null, """{"result":{"server_version":"17.0"}}"""))
        assertEquals(ProbeStep.NotOdoo("sin versión de Odoo"), OdooProbe.interpret(erp, 200, null, "<html>"))
        assertEquals(ProbeStep.NotOdoo("HTTP 404"), OdooProbe.interpret(erp, 404, null, ""))
        assertEquals(ProbeStep.Redirect("https://www.erp.example"), OdooProbe.interpret(erp, 302, "https://www.erp.example/web", ""))
        assertEquals(ProbeStep.NotOdoo("HTTP 301"), OdooProbe.interpret(erp, 301, "https://erp.example/web/login", ""))
        assertEquals(ProbeStep.NotOdoo("redirección no válida"), OdooProbe.interpret(erp, 307, "http://erp.example/", ""))
    }

    @Test
    fun pushPayloadAndReceipt() {
        // A base_url with www and a trailing slash still matches erp. The blank title takes the
        // given default, and the 600-character body is cut to 500.
        val payload = PushPayload.parse(mapOf("base_url" to "https://www.erp.example/", "path" to "/odoo/discuss", "title" to " ", "body" to "x".repeat(600)), erp, "RenlaTo", "Aviso")
        assertEquals(PushPayload("RenlaTo", "x".repeat(500), "/odoo/discuss", "$erp/odoo/discuss"), payload)
        assertEquals("general", PushPayload.parse(emptyMap(), erp, "t", "b").tag)
        assertEquals("chat", PushPayload.parse(mapOf("tag" to "chat", "path" to "/odoo"), erp, "t", "b").tag)
        // destination is null without a saved server, on another port or host, and for a path that
        // is protocol-relative, has a backslash, lacks the leading slash or holds a space.
        assertNull(PushPayload.destination(null, erp, "/odoo"))
        assertNull(PushPayload.destination(erp, "https://erp.example:8443", "/odoo"))
        assertNull(PushPayload.destination(erp, "https://otro.example", "/odoo"))
        assertNull(PushPayload.destination(erp, erp, "//otro.example/odoo"))
        assertNull(PushPayload.destination(erp, erp, "/odoo\\x"))
        assertNull(PushPayload.destination(erp, erp, "odoo"))
        assertNull(PushPayload.destination(erp, erp, "/odoo/a b"))
        assertTrue(PushReceiptPolicy.accepts(true, erp, erp, "/odoo"))
        assertFalse(PushReceiptPolicy.accepts(false, erp, erp, "/odoo"))
    }

    @Test
    fun versionPolicy() {
        val url = "https://updates.example/renlato.apk"
        // With 2, 3, 1 the notice is optional, and a fifth argument of 3 hides it, yet a third
        // argument of 3 makes it required even so. Equal first two give none, as does a download
        // address that is not https with a host and no spaces.
        assertEquals(VersionNotice.OPTIONAL, VersionPolicy.decide(2, 3, 1, url, 0))
        assertEquals(VersionNotice.NONE, VersionPolicy.decide(2, 3, 1, url, 3))
        assertEquals(VersionNotice.REQUIRED, VersionPolicy.decide(2, 3, 3, url, 3))
        assertEquals(VersionNotice.NONE, VersionPolicy.decide(2, 2, 1, url, 0))
        assertEquals(VersionNotice.NONE, VersionPolicy.decide(2, 3, 3, "http://updates.example/a.apk", 0))
        assertEquals(VersionNotice.NONE, VersionPolicy.decide(2, 3, 3, "https:renlato.apk", 0))
        assertEquals(VersionNotice.NONE, VersionPolicy.decide(2, 3, 3, "https://updates example", 0))
    }

    @Test
    fun userAgent() {
        // The OdooMobile token is removed, spaces are collapsed and trimmed, and RenlaTo/<version>
        // is appended.
        assertEquals(
            "Mozilla/5.0 (Linux; Android 15) Chrome/120.0 RenlaTo/1.0.1",
            UserAgent.build("Mozilla/5.0 (Linux; Android 15)  OdooMobile Chrome/120.0 ", "1.0.1"),
        )
    }

    @Test
    fun webViewVersion() {
        // The major is the number before the first dot, and in a user agent it follows Chrome/.
        // Below 110 counts as old, while unknown does not.
        assertEquals(120, WebViewVersion.major("120.0.6099.144"))
        assertEquals(120, WebViewVersion.major("120"))
        assertNull(WebViewVersion.major(null))
        assertNull(WebViewVersion.major("dev"))
        assertEquals(99, WebViewVersion.majorFromUserAgent("Mozilla/5.0 Version/4.0 Chrome/99.0.4844.88 Mobile"))
        assertNull(WebViewVersion.majorFromUserAgent("Mozilla/5.0 Chrome/abc"))
        assertNull(WebViewVersion.majorFromUserAgent(null))
        assertTrue(WebViewVersion.isOld(109))
        assertFalse(WebViewVersion.isOld(110))
        assertFalse(WebViewVersion.isOld(null))
    }

    @Test
    fun imeSubmit() {
        val unspecified = EditorInfo.IME_ACTION_UNSPECIFIED
        // A GO action submits without any key. With an unspecified action an Enter down, numpad
        // included, submits, while its up or a missing action is swallowed and other keys are
        // ignored. A NEXT action is ignored even with Enter down.
        assertEquals(ImeKey.SUBMIT, ImeSubmit.classify(EditorInfo.IME_ACTION_GO, null, null))
        assertEquals(ImeKey.SUBMIT, ImeSubmit.classify(unspecified, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.ACTION_DOWN))
        assertEquals(ImeKey.SWALLOW, ImeSubmit.classify(unspecified, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP))
        assertEquals(ImeKey.SWALLOW, ImeSubmit.classify(unspecified, KeyEvent.KEYCODE_ENTER, null))
        assertEquals(ImeKey.IGNORE, ImeSubmit.classify(unspecified, KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN))
        assertEquals(ImeKey.IGNORE, ImeSubmit.classify(unspecified, null, null))
        assertEquals(ImeKey.IGNORE, ImeSubmit.classify(EditorInfo.IME_ACTION_NEXT, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN))
    }
}

/*
 * Robolectric tests of ServerActivity, the screen where the user picks the server. It is launched
 * with the launcher intent or with ACTION_CHANGE_SERVER, and connect() types an address and
 * presses the button as a user would. The address check runs off the main thread, so tests that
 * expect MainActivity call awaitMain, which idles the main looper through TestHost.waitUntil until
 * a started activity appears. Tests that need the server's answers call TestHost.stub() first and
 * read the calls it logged, and Prefs and the cookie store are arranged before launch and checked
 * after.
 */
package com.renlato.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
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

/** Elegir servidor (ServerActivity), cambiarlo, contacto y permiso de avisos. */
@RunWith(RobolectricTestRunner::class)
class ServerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.startFirebase()

    /**
     * The default is the manifest's launcher intent, as a home screen sends it, and setup() takes
     * the activity through create, start and resume.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(ServerActivity::class.java, intent).setup().get()

    private fun connect(activity: ServerActivity, address: String) {
        activity.findViewById<EditText>(R.id.url_input).setText(address)
        activity.findViewById<View>(R.id.connect_button).performClick()
    }

    /** Espera a que la pantalla abra MainActivity y devuelve ese intent. */
    private fun awaitMain(activity: ServerActivity): Intent {
        var started: Intent? = null
        TestHost.waitUntil("MainActivity") {
            // nextStartedActivity removes what it returns, so the intent is kept in started for
            // both the check and the return.
            started = shadowOf(activity).nextStartedActivity
            started != null
        }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        return started!!
    }

    @Test
    fun launcherShowsServerPicker() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.url_input).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.error_text).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun badAddressesShowInvalidAndProbeNothing() {
        val activity = launch()
        val error = activity.findViewById<TextView>(R.id.error_text)
        // Blank, no dot, http and an inner space are rejected before any probe. Hiding the error
        // each time proves that each address shows it anew, and the address is the assertion's
        // message.
        for (address in listOf("  ", "empresa", "http://erp.example", "erp .example")) {
            error.visibility = View.GONE
            connect(activity, address)
            assertEquals(address, View.VISIBLE, error.visibility)
            assertEquals(activity.getString(R.string.server_error_invalid), error.text.toString())
            // Sin sonda: ni spinner ni botón desactivado
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
            assertTrue(activity.findViewById<View>(R.id.connect_button).isEnabled)
        }
    }

    @Test
    fun enterSubmitsOnItsDownOnly() {
        val activity = launch()
        val input = activity.findViewById<EditText>(R.id.url_input)
        val error = activity.findViewById<View>(R.id.error_text)
        // Enter's up alone does nothing, while its down submits the empty field, which shows the
        // invalid error.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(View.GONE, error.visibility)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(View.VISIBLE, error.visibility)
    }

    @Test
    fun savedServerOpensMainAndFinishes() {
        // With a saved server the picker is skipped and the screen finishes.
        Prefs.setServer(app, "https://erp.example")
        val activity = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contactButtonOpensContactUrl() {
        val activity = launch()
        activity.findViewById<View>(R.id.contact_button).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(activity.getString(R.string.contact_url)), opened.data)
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        launch()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.push_permission_title), shadowOf(first).title)
        // reset() forgets the first dialog, so a null after the second launch means no new one was
        // shown.
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun connectChecksTheServerSavesAndOpens() {
        val calls = TestHost.stub()
        val activity = launch()
        // Upper case in the address is normalized before saving, and the probe path shows the
        // server was checked.
        connect(activity, "ERP.example")
        awaitMain(activity)
        assertEquals("https://erp.example", Prefs.getServer(app))
        assertTrue(calls.contains("/web/webclient/version_info"))
    }

    @Test
    fun serverThatIsNotOdooAsksToOpenAnyway() {
        val activity = launch()
        // Nothing answers for nadie.example, so the probe fails with the reason from the
        // resources, and the address is saved only after the positive button.
        connect(activity, "nadie.example")
        val reason = activity.getString(R.string.server_not_odoo, "no se encontró esa dirección")
        TestHost.waitUntil("open anyway: $reason") {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == reason
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNull(Prefs.getServer(app))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain(activity)
        assertEquals("https://nadie.example", Prefs.getServer(app))
    }

    @Test
    fun changeServerUnregistersOnTheOldOneAndClearsTheSession() {
        val calls = TestHost.stub()
        val cookies = CookieManager.getInstance()
        // An old server with a push token and a session cookie is the state a change of server has
        // to undo.
        Prefs.setServer(app, "https://erp.example")
        Prefs.setPushToken(app, "tok-1")
        cookies.setCookie("https://erp.example", "session_id=abc")
        val change = Intent(ServerActivity.ACTION_CHANGE_SERVER).setClass(app, ServerActivity::class.java)

        val activity = launch(change)
        assertEquals("https://erp.example", activity.findViewById<EditText>(R.id.url_input).text.toString())
        connect(activity, "otro.example")
        awaitMain(activity)
        // The exact match shows the session cookie was sent, since the server appends " refused"
        // to an unregister call without one.
        assertTrue(calls.contains("/balmaseda_app/unregister tok-1"))
        assertFalse(Prefs.isPushActive(app))
        assertNull(cookies.getCookie("https://erp.example"))
        assertEquals("https://otro.example", Prefs.getServer(app))

        // El mismo servidor otra vez: no se da de baja nada
        cookies.setCookie("https://otro.example", "session_id=def")
        // With the same address again, the unregister count stays at one and the new session's
        // cookie survives.
        val again = launch(change)
        connect(again, "otro.example")
        awaitMain(again)
        assertEquals(1, calls.count { it.startsWith("/balmaseda_app/unregister") })
        assertEquals("session_id=def", cookies.getCookie("https://otro.example"))
    }
}

/*
 * Acts as the entry screen. If a server is saved and no change was requested, it forwards straight
 * to MainActivity. Otherwise it shows a form for a server address. onConnect normalizes the input
 * and runs OdooProbe.check on a background thread, then returns to the UI thread to save and open
 * the server or to ask for confirmation. saveAndOpen, when the origin changes, does several things
 * before storing the new origin: it disables push, clears shown notifications, tries to unregister
 * the old token and wipes web storage and cookies. Callbacks that finish after background work
 * first check isFinishing/isDestroyed.
 */
package com.renlato.app

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlin.concurrent.thread

/**
 * Pantalla de conexión. Comprueba el servidor con OdooProbe antes de guardar
 * el origen.
 */
class ServerActivity : Activity() {

    private lateinit var urlInput: EditText
    private lateinit var errorText: TextView
    private lateinit var connectButton: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Va primero: instala el SplashScreen antes de super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        val saved = Prefs.getServer(this)
        // Ya conectado y no nos han pedido cambiar: pasar directo al dominio.
        if (saved != null && intent?.action != ACTION_CHANGE_SERVER) {
            // MainActivity is started only when this is the task root. Otherwise finishing
            // uncovers whatever screen launched this one.
            if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_server)
        urlInput = findViewById(R.id.url_input)
        errorText = findViewById(R.id.error_text)
        connectButton = findViewById(R.id.connect_button)
        progress = findViewById(R.id.progress)

        // A saved value reaches this point only via ACTION_CHANGE_SERVER, so the current server is
        // prefilled for editing.
        saved?.let { urlInput.setText(it) }
        connectButton.setOnClickListener { onConnect() }
        // SUBMIT connects, SWALLOW consumes the key with no action, and IGNORE returns false so
        // default editor handling continues.
        urlInput.setOnEditorActionListener { _, actionId, event ->
            when (ImeSubmit.classify(actionId, event?.keyCode, event?.action)) {
                ImeKey.SUBMIT -> {
                    // While a probe runs, the button is disabled, which also blocks a second
                    // submit from the keyboard.
                    if (connectButton.isEnabled) onConnect()
                    true
                }
                ImeKey.SWALLOW -> true
                ImeKey.IGNORE -> false
            }
        }
        findViewById<Button>(R.id.contact_button).setOnClickListener { openContact() }

        // Pedir los avisos ya en la pantalla previa al login.
        PushPermission.askIfNeeded(this)
    }

    private fun onConnect() {
        val origin = ServerUrl.normalize(urlInput.text.toString())
        if (origin == null) {
            errorText.setText(R.string.server_error_invalid)
            errorText.visibility = View.VISIBLE
            return
        }

        setBusy(true)
        thread {
            // check performs network I/O, hence the worker thread.
            val step = OdooProbe.check(origin)
            runOnUiThread {
                // The activity may have closed during the probe, so its views are left alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                setBusy(false)
                // Ok and Redirect save the probe's origin, which may differ from what was typed.
                // NotOdoo keeps the typed origin, but only after the user confirms.
                when (step) {
                    is ProbeStep.Ok -> saveAndOpen(step.origin)
                    is ProbeStep.NotOdoo -> confirmOpenAnyway(origin, step.reason)
                    is ProbeStep.Redirect -> saveAndOpen(step.origin)
                }
            }
        }
    }

    private fun confirmOpenAnyway(origin: String, reason: String) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.server_not_odoo, reason))
            .setPositiveButton(R.string.server_open_anyway) { _, _ -> saveAndOpen(origin) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun saveAndOpen(origin: String) {
        // On first setup or when the same server is chosen again, the origin is simply saved. Only
        // a real change tears down the old session.
        val previousOrigin = Prefs.getServer(this)

        if (previousOrigin != null && previousOrigin != origin) {
            // Busy stays on for the rest of the switch, because the activity finishes instead of
            // resetting it.
            setBusy(true)
            // No dar por hecho el borrado remoto: el push deja de mostrarse antes de salir.
            Prefs.setPushActive(this, false)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

            // Borrar el registro no debe impedir salir del servidor.
            val token = Prefs.getPushToken(this)
            // The old cookie is read before Session.clear removes all cookies. The unregister call
            // depends on it.
            val cookie = CookieManager.getInstance().getCookie(previousOrigin).orEmpty()
            thread {
                // A blank token means nothing is registered, so the request is skipped.
                if (token.isNotBlank()) {
                    PushUnregister.send(previousOrigin, token, cookie)
                }

                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // The new origin is saved and MainActivity opened only after cookie removal
                    // completes, so the new server starts with empty web storage.
                    Session.clear {
                        Prefs.setServer(this, origin)
                        openMain()
                    }
                }
            }
        } else {
            Prefs.setServer(this, origin)
            openMain()
        }
    }

    private fun openMain() {
        // CLEAR_TASK drops any existing MainActivity tied to the previous server.
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        )
        finish()
    }

    private fun openContact() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_url))))
        } catch (_: ActivityNotFoundException) {
            // Sin navegador disponible: se ignora.
        }
    }

    private fun setBusy(busy: Boolean) {
        // Hiding errorText here clears a stale error on each new attempt.
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        connectButton.isEnabled = !busy
        errorText.visibility = View.GONE
    }

    companion object {
        /** Abre esta pantalla aunque ya haya un servidor guardado. */
        const val ACTION_CHANGE_SERVER = "com.renlato.app.CHANGE_SERVER"
    }
}

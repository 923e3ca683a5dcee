package com.renlato.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import com.google.firebase.messaging.FirebaseMessaging

import kotlin.concurrent.thread

/** Shell WebView sobre la URL web de Odoo. */
class MainActivity : Activity() {

    lateinit var webView: WebView

    /** Origen del servidor activo. */
    lateinit var serverOrigin: String
    private lateinit var loadProgress: ProgressBar
    private lateinit var errorPanel: View
    private lateinit var retryButton: Button

    /** Estado de carga de la página (error, reintento, primera carga). */
    private val state = LoadState()
    fun showError() {
        state.onMainFrameError()
        render()
    }

    /** Refleja el estado de carga en el panel de error y el botón de reintento. */
    private fun render() {
        errorPanel.visibility = if (state.errorVisible) View.VISIBLE else View.GONE
        retryButton.isEnabled = !state.retrying
        // The retry button is dimmed while a retry is running so it cannot be pressed twice.
        retryButton.alpha = if (state.retrying) 0.6f else 1.0f
    }

    /**
     * Caja de selección de archivos del WebView (ver FileChooser). Se instancia al
     * declararse, cuando `this` ya es válido.
     */
    private val fileChooser = FileChooser(this)

    /** True mientras se cierra la sesión y se vacía el registro de push. */
    private var logoutPending: Boolean = false

    /** True mientras la advertencia de WebView antiguo está en pantalla. */
    private var webViewWarningVisible: Boolean = false

    /**
     * Aviso de versión recibido mientras la ventana de WebView antiguo estaba visible.
     * Evita que las dos ventanas se pisen: o se muestra una, o la otra, nunca las dos.
     */
    private var pendingVersionInfo: VersionInfo? = null

    /** URL de la página donde está el WebView, mantenida por el WebViewClient. */
    @Volatile
    var currentUrl: String? = null
        /**
         * Written only from the WebViewClient callbacks below. shouldOverrideUrlLoading reads it
         * as the page being left.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val server = Prefs.getServer(this)
        if (server == null) {
            // Sin servidor guardado → ir a elegirlo
            startActivity(Intent(this, ServerActivity::class.java))
            finish()
            return
        }
        // serverOrigin must be set before the WebView setup below, because every callback and
        // startUrl read it.
        serverOrigin = server

        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        loadProgress = findViewById(R.id.load_progress)
        errorPanel = findViewById(R.id.error_panel)
        retryButton = findViewById(R.id.retry_button)
        retryButton.setOnClickListener { retry() }
        // Cambio de servidor desde el panel de error
        findViewById<Button>(R.id.change_server_button).setOnClickListener { openChangeServer() }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setSupportMultipleWindows(false)
        // Reproducción de medios sin gesto del usuario
        settings.mediaPlaybackRequiresUserGesture = false
        // Sin contenido mixto
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // User-Agent con la versión de la app
        settings.userAgentString = UserAgent.build(settings.userAgentString, BuildConfig.VERSION_NAME)
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Session cookies are accepted only for the page's own site. Third-party cookies are
        // refused.
        cookies.setAcceptThirdPartyCookies(webView, false)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // While an unregister is in flight, further logout navigations fall through to
                // normal routing instead of sending a second unregister.
                if (!logoutPending &&
                    LogoutRoute.shouldUnregister(
                        serverOrigin, currentUrl, url,
                        request.isForMainFrame, request.method,
                        Prefs.getPushToken(this@MainActivity),
                    )
                ) {
                    // Cierre de sesión: primero se da de baja el token de push con las
                    // cookies de la sesión y después se sigue a la URL pedida.
                    logoutPending = true
                    // Push desactivado y notificaciones pendientes retiradas
                    Prefs.setPushActive(this@MainActivity, false)
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                    // Origin, token and cookie are read on the UI thread before the worker starts,
                    // because serverOrigin can change in onPageFinished and the session cookies
                    // must be captured before the logout navigation clears them.
                    val origin = serverOrigin
                    val token = Prefs.getPushToken(this@MainActivity)
                    val cookie = CookieManager.getInstance().getCookie(origin) ?: ""
                    thread {
                        PushUnregister.send(origin, token, cookie)
                        runOnUiThread {
                            // The activity may be finishing when the unregister call returns, so
                            // the held-back navigation is only replayed on a live activity.
                            // logoutPending is reset either way so a later logout is detected
                            // again.
                            if (!isFinishing && !isDestroyed) view.loadUrl(url)
                            logoutPending = false
                        }
                    }
                    // Returning true cancels this navigation. The same URL is loaded once the
                    // unregister call has finished.
                    return true
                }
                // Only IN_APP URLs are loaded by the WebView. Every other URL returns true, even
                // when no app handles it, so the WebView never tries to load a foreign scheme
                // itself.
                if (LinkRouter.route(serverOrigin, url) == Route.IN_APP) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (_: ActivityNotFoundException) {
                    // Sin app para el esquema (tel:, mailto:…): no es un error de la app
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                state.onPageStarted()
                currentUrl = url
            }

            // onPageStarted no avisa de las navegaciones sin recarga (historial, pushState)
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                currentUrl = url
            }

            override fun onPageFinished(view: WebView, url: String?) {
                currentUrl = url
                // Persiste las cookies de la sesión
                CookieManager.getInstance().flush()
                val sameSite = LinkRouter.sameSite(serverOrigin, url)
                state.onPageFinished(sameSite)
                render()

                // The script is injected on every finished server page. Its
                // window.__balmasedaNames guard makes repeated injections on the same document do
                // nothing.
                if (!state.errorVisible && sameSite) {
                    // Recuerda el nombre (atributo download) de los enlaces blob: pulsados,
                    // para usarlo al descargarlos (ver Downloads).
                    view.evaluateJavascript(
                        "\n(function () {\n  if (window.__balmasedaNames) return;\n  window.__balmasedaNames = {};\n  function note(a) {\n    try {\n      if (a && a.download && a.href && a.href.indexOf('blob:') === 0) {\n        window.__balmasedaNames[a.href] = a.download;\n      }\n    } catch (e) {}\n  }\n  var click = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function () { note(this); return click.apply(this, arguments); };\n  var dispatch = HTMLAnchorElement.prototype.dispatchEvent;\n  HTMLAnchorElement.prototype.dispatchEvent = function (ev) {\n    if (ev && ev.type === 'click') note(this);\n    return dispatch.apply(this, arguments);\n  };\n  document.addEventListener('click', function (ev) {\n    note(ev.target && ev.target.closest ? ev.target.closest('a') : null);\n  }, true);\n})();\n",
                        null,
                    )
                    // Si la página cargada normaliza a otro origen, se adopta como servidor
                    val discovered = url?.let { ServerUrl.normalize(it) }
                    // When the finished page normalizes to a different non-null origin, that
                    // origin becomes the one used for routing, logout detection and the start URL
                    // on later launches.
                    if (discovered != null && discovered != serverOrigin) {
                        serverOrigin = discovered
                        Prefs.setServer(this@MainActivity, discovered)
                    }
                }
            }

            // Solo el frame principal (subrecursos como favicon pueden fallar sin drama)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) showError()
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // Only 5xx responses on the main frame show the error panel. 4xx pages are
                // displayed as the server sends them.
                if (request.isForMainFrame && errorResponse.statusCode >= 500) showError()
            }

            // Certificado roto: handler.cancel() anula la carga y se muestra el panel
            // de reintento
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The load is cancelled rather than proceeded, so a bad certificate never shows
                // content.
                handler.cancel()
                showError()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // El <input type="file"> de la página se atiende con FileChooser
            override fun onShowFileChooser(
                view: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean = fileChooser.open(filePathCallback, fileChooserParams)

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                loadProgress.progress = newProgress
                // The bar hides once progress reaches 100 and reappears on the next load.
                loadProgress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }

        // Puente JS para la web (ver AppBridge)
        webView.addJavascriptInterface(AppBridge(this), "BalmasedaApp")

        // Descargas del WebView, tanto http(s) como blob:
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        }

        // A push destination wins over restored state. restoreState returns null when the bundle
        // holds no WebView state, and then the start URL is loaded.
        val pushUrl = pushDestination(intent)
        if (pushUrl != null) {
            webView.loadUrl(pushUrl)
        } else if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(startUrl())
        }

        // Token de push: se guarda si ha cambiado
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener(this) { token ->
                if (token != Prefs.getPushToken(this)) {
                    Prefs.setPushToken(this, token)
                    // Avisa a la web abierta en el servidor de que hay token nuevo
                    if (LinkRouter.sameSite(serverOrigin, currentUrl)) {
                        webView.evaluateJavascript("window.dispatchEvent(new Event('balmaseda:push-token'))", null)
                    }
                }
            }
        PushPermission.askIfNeeded(this)

        warnWebViewIfNeeded()
        // The WebView warning is shown synchronously just before, so webViewWarningVisible is
        // already set when this callback runs.
        VersionChecker.check(this) { info ->
            // Nunca dos diálogos a la vez: si el de WebView está en pantalla, esperamos
            // a que se cierre para mostrar el de versión.
            if (webViewWarningVisible) pendingVersionInfo = info else showVersionNotice(info)
        }
    }

    /** Avisa recomendando actualizar si la versión instalada es inferior a la publicada. */
    private fun showVersionNotice(info: VersionInfo?) {
        // Null info or a closing activity means no dialog.
        if (info == null || isFinishing || isDestroyed) return
        val notice = VersionPolicy.decide(
            installedCode = BuildConfig.VERSION_CODE,
            latestCode = info.latestCode,
            minCode = info.minCode,
            downloadUrl = info.downloadUrl,
            dismissedCode = Prefs.getDismissedVersionCode(this),
        )
        if (notice == VersionNotice.NONE) return
        val required = notice == VersionNotice.REQUIRED

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(if (required) R.string.update_required else R.string.update_available)
            .setPositiveButton(R.string.update_download, null) // se conecta más abajo
        if (!required) {
            // Opcional: "más tarde" se recuerda, no insiste en cada apertura
            dialog.setNegativeButton(R.string.update_later) { _, _ ->
                Prefs.setDismissedVersionCode(this, info.latestCode)
            }
        }
        val alert = dialog.create()
        // Forzada: ni atrás ni tocar fuera la esquivan
        alert.setCancelable(!required)
        if (!required) {
            alert.setOnCancelListener { Prefs.setDismissedVersionCode(this, info.latestCode) }
        }
        // El botón de descarga se conecta al mostrarse para que no cierre el diálogo solo
        alert.setOnShowListener {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
                    // Opcional: abrir la descarga cuenta como descartar esta versión.
                    // Forzada: el diálogo sigue abierto.
                    if (!required) {
                        Prefs.setDismissedVersionCode(this, info.latestCode)
                        alert.dismiss()
                    }
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.update_open_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
        alert.show()
    }

    /**
     * Baja la descarga con DownloadManager, con las cookies de la sesión y el
     * User-Agent del WebView.
     */
    private fun startDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // blob: solo existe dentro del WebView; se descarga con un script inyectado
        if (url.startsWith("blob:")) {
            webView.evaluateJavascript(
                Downloads.blobScriptFor(url, "", mimeType ?: ""),
                null,
            )
            return
        }
        // Por DownloadManager solo van URLs http(s)
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        val guessed = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // The guessed name is sanitized before it is used as both the notification title and the
        // file name.
        val name = Downloads.safeFileName(guessed, mimeType)
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                // Cookie y User-Agent del WebView, para que la descarga vaya con la sesión
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                .addRequestHeader("User-Agent", userAgent ?: "")
                .setMimeType(mimeType)
                .setTitle(name)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                // En la carpeta pública de Descargas
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (_: SecurityException) {
            // Sin permiso de escritura en el almacenamiento: se pide
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1003,
            )
        }
    }

    /** Abre el selector de servidor para cambiar de empresa. */
    fun openChangeServer() {
        startActivity(
            Intent(this, ServerActivity::class.java)
                .setAction(ServerActivity.ACTION_CHANGE_SERVER)
        )
    }

    /**
     * Guía para quitar la optimización de batería, con un botón a los ajustes de la app.
     */
    fun showBatteryGuide() {
        AlertDialog.Builder(this)
            .setTitle(R.string.battery_title)
            .setMessage(R.string.battery_guide)
            .setPositiveButton(R.string.battery_open_settings) { _, _ ->
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName"),
                        )
                    )
                } catch (_: ActivityNotFoundException) {
                    // Sin pantalla de detalles de la app: se prueba la de optimización
                    // de batería.
                    try {
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (_: ActivityNotFoundException) {
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Avisa UNA vez por versión de WebView antigua.
     * Usa la versión del proveedor instalado si se puede; si no, la lee del User-Agent.
     */
    private fun warnWebViewIfNeeded() {
        // getCurrentWebViewPackage exists only from API 26. Below that, the version comes from the
        // User-Agent.
        val providerVersion =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage()?.versionName
            else null
        val major = WebViewVersion.major(providerVersion)
            ?: WebViewVersion.majorFromUserAgent(webView.settings.userAgentString)

        if (!WebViewVersion.isOld(major)) return
        // The stored major is the last one warned about. A new major that is still old triggers
        // the warning again.
        if (major != null && Prefs.getWarnedWebViewMajor(this) == major) return

        // The major is stored before the dialog is shown, so a restart while the dialog is open
        // does not repeat the warning.
        Prefs.setWarnedWebViewMajor(this, major!!)
        webViewWarningVisible = true
        AlertDialog.Builder(this)
            .setTitle(R.string.webview_old_title)
            .setMessage(R.string.webview_old_message)
            .setPositiveButton(R.string.understood, null)
            .setOnDismissListener {
                webViewWarningVisible = false
                // A version notice deferred while this dialog was visible is shown now and then
                // cleared, so only one dialog is on screen at a time.
                pendingVersionInfo?.let { showVersionNotice(it) }
                pendingVersionInfo = null
            }
            .show()
    }

    /** URL de inicio: el cliente web del servidor. */
    private fun startUrl(): String = "$serverOrigin/web"

    /** Destino de un push a partir de los extras del intent, o null si no lo hay. */
    private fun pushDestination(intent: Intent?): String? =
        PushPayload.destination(
            savedOrigin = serverOrigin,
            baseUrl = intent?.getStringExtra(EXTRA_PUSH_BASE_URL),
            path = intent?.getStringExtra(EXTRA_PUSH_PATH),
        )

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the push that reopened the activity.
        setIntent(intent)
        pushDestination(intent)?.let { webView.loadUrl(it) }
    }

    private fun retry() {
        state.onRetry()
        render()
        // Si ya se cargó alguna página se recarga; si no, se vuelve a la URL de inicio
        if (state.loadedOnce) webView.reload() else webView.loadUrl(startUrl())
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // onCreate returns before webView is set when no server is saved. While the error panel is
        // visible, back moves the task to the background instead of walking history.
        if (::webView.isInitialized && errorPanel.visibility != View.VISIBLE && webView.canGoBack()) {
            webView.goBack()
        } else {
            // Inicio o panel de error: atrás debe ocultar la app, no cerrar la sesión
            moveTaskToBack(true)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!fileChooser.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // An empty result array, as from a cancelled request, counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // FileChooser atiende sus propias peticiones de permiso; el resto sigue el
        // curso normal.
        if (!fileChooser.onPermissionResult(requestCode, granted)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView is uninitialized when onCreate left early for ServerActivity.
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Persiste la sesión antes de irse al fondo
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity it belongs to still
        // exists.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PUSH_BASE_URL = "com.renlato.app.PUSH_BASE_URL"
        const val EXTRA_PUSH_PATH = "com.renlato.app.PUSH_PATH"
    }
}

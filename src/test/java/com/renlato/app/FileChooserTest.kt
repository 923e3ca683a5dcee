/*
 * Drives FileChooser through the activity's WebChromeClient.onShowFileChooser, with Params playing
 * an `<input type="file">` and a callback that stores what reaches the page in answer. A test
 * answers the camera prompt with answerCamera, finds the launched chooser with chooser(), reads
 * the camera target with cameraOutput and sends a result back with receiveResult. setUp installs a
 * proxy WebView provider first, because FileChooserParams.parseResult calls into it.
 */
package com.renlato.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.core.content.FileProvider
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** `<input type="file">`: selector, cámara y lo que vuelve a la página. */
@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    /** Lo que la página recibe; "pending" mientras no hay respuesta. */
    private var answer: Any? = "pending"
    private val callback = ValueCallback<Array<Uri>> { answer = it }

    /** Parámetros como los da el WebView para un `<input type="file" accept=...>`. */
    private class Params(private val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(accept.ifEmpty { "*/*" }).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    /**
     * The host's WebView provider, which parses a chooser's result (FileChooserParams.parseResult):
     * the picked uri on RESULT_OK, else none. Robolectric has no provider.
     */
    private fun installWebViewProvider() {
        val loader = WebViewFactoryProvider::class.java.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            val data = (args?.getOrNull(1) as Intent?)?.data
            // args[0] is the result code and args[1] the result Intent; only RESULT_OK with a data
            // uri yields an array, so an OK with no data gives null and lets FileChooser fall back
            // to the camera photo.
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // Filling WebViewFactory's cached provider makes the framework use these proxies instead
        // of loading a real WebView.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    @Before
    fun setUp() {
        TestHost.startFirebase()
        installWebViewProvider()
        // FileProvider keeps its roots for the process; each test has its own cache folder
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        Prefs.setServer(app, "https://erp.example")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun show(accept: String) = assertTrue(
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback, Params(accept)),
    )

    /** Responde al permiso de cámara que ha pedido el selector. */
    private fun answerCamera(granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result goes back with the request code FileChooser asked with, and the chooser only
        // opens after this answer.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    /** El selector que se ha abierto (las peticiones de permiso también pasan por aquí). */
    private fun chooser(): Intent {
        // Permission requests are queued as started activities too, so entries are skipped until
        // the chooser; if the queue runs dry, the null entry ends the test with an exception.
        while (true) {
            val next = shadowOf(activity).nextStartedActivityForResult.intent
            if (next.action == Intent.ACTION_CHOOSER) return next
        }
    }

    private fun cameraOutput(chooser: Intent): Uri? {
        @Suppress("DEPRECATION")
        val extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS) ?: return null
        // Exactly one extra intent is expected, the capture intent, whose EXTRA_OUTPUT is the
        // FileProvider uri of the photo file.
        val capture = extra.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        return capture.getParcelableExtra<Parcelable>(MediaStore.EXTRA_OUTPUT) as Uri
    }

    @Test
    fun imagesAskForTheCameraThenThePickedFileReachesThePage() {
        show("image/*")
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerCamera(granted = true)
        val started = chooser()
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_GET_CONTENT, started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals("com.renlato.app.fileprovider", cameraOutput(started)!!.authority)

        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        // The parser returns [picked], which is not empty, so the prepared camera photo is
        // ignored.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer as Array<*>)
    }

    @Test
    fun aPhotoFromTheCameraReachesThePageAndACancelGivesNull() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        show("")
        var started = chooser()
        val photo = cameraOutput(started)!!
        // The test writes three bytes to cache/camera under the uri's last segment as the file
        // name; length 3 > 0, so an OK with no data answers with the photo's uri.
        File(app.cacheDir, "camera/${photo.lastPathSegment}").writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), answer as Array<*>)

        show("application/pdf")
        started = chooser()
        assertNull(cameraOutput(started))
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        // application/pdf offered no camera, and RESULT_CANCELED gives no parsed uris, so the page
        // gets null.
        assertNull(answer)
    }

    @Test
    fun refusedCameraStillOpensTheChooserWithoutIt() {
        show("image/png")
        answerCamera(granted = false)
        // Denied: launch runs with camera off, the chooser still opens without a capture intent,
        // and with no result yet the page stays pending.
        assertNull(cameraOutput(chooser()))
        assertEquals("pending", answer)
    }
}

package com.renlato.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.core.content.FileProvider
import java.io.File

/**
 * `<input type="file">` de la página: abre el selector de archivos (con la cámara si la página
 * acepta imágenes y hay permiso) y devuelve a la página los archivos elegidos.
 */
class FileChooser(private val activity: Activity) {

    /** Callback de la página a la espera de respuesta; se responde una sola vez. */
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: FileChooserParams? = null

    /** Foto de la cámara en la caché, o null si no se ofreció la cámara. */
    private var cameraFile: File? = null

    fun open(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        // A callback still pending is answered first, so a page is never left waiting.
        callback?.onReceiveValue(null)
        callback = filePathCallback
        params = fileChooserParams
        val images = takesImages(fileChooserParams)
        if (images && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // El selector se abre cuando llegue la respuesta (onPermissionResult)
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST)
        } else {
            launch(camera = images)
        }
        return true
    }

    /** Resultado del selector. True si la petición era de FileChooser. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != CHOOSER_REQUEST) return false
        val picked = FileChooserParams.parseResult(resultCode, data)
        val photo = cameraFile
        // Nothing picked but OK with a non-empty photo: the camera answered.
        val result = if (picked.isNullOrEmpty() && resultCode == Activity.RESULT_OK && photo != null && photo.length() > 0) {
            arrayOf(FileProvider.getUriForFile(activity, AUTHORITY, photo))
        } else {
            picked
        }
        answer(result)
        return true
    }

    /** Respuesta al permiso de cámara. True si la petición era de FileChooser. */
    fun onPermissionResult(requestCode: Int, granted: Boolean): Boolean {
        if (requestCode != PERMISSION_REQUEST) return false
        // Sin permiso el selector se abre igual, sin la cámara
        launch(camera = granted)
        return true
    }

    /** Acepta imágenes: algún tipo image/… o ningún tipo indicado. */
    private fun takesImages(params: FileChooserParams): Boolean {
        val types = params.acceptTypes.orEmpty().filter { it.isNotBlank() }
        return types.isEmpty() || types.any { it.trim().startsWith("image/") }
    }

    private fun launch(camera: Boolean) {
        val chooserParams = params ?: return
        val chooser = Intent.createChooser(chooserParams.createIntent(), null)
        cameraFile = null
        if (camera) {
            val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
            val photo = File.createTempFile("foto_", ".jpg", dir)
            cameraFile = photo
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, AUTHORITY, photo))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
        }
        try {
            activity.startActivityForResult(chooser, CHOOSER_REQUEST)
        } catch (_: ActivityNotFoundException) {
            // Ninguna app puede atenderlo
            answer(null)
        }
    }

    private fun answer(uris: Array<Uri>?) {
        callback?.onReceiveValue(uris)
        callback = null
        params = null
    }

    private companion object {
        const val AUTHORITY = "com.renlato.app.fileprovider"

        // MainActivity usa 1003 y PushPermission 1004
        const val PERMISSION_REQUEST = 1005
        const val CHOOSER_REQUEST = 1006
    }
}

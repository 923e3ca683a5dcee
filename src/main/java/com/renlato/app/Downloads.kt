package com.renlato.app

import android.app.Activity
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.File
import java.io.IOException
import org.json.JSONObject

/** Descargas del WebView: nombres seguros y enlaces blob: guardados en Descargas. */
object Downloads {

    /** Separadores de ruta, caracteres que los sistemas de archivos rechazan y de control. */
    private val FORBIDDEN = Regex("""[\\/:*?"<>|\p{Cntrl}]""")

    /**
     * Nombre válido como archivo de Descargas y como título de notificación. Sin extensión se
     * le pone la del tipo MIME; si no queda nada, "download".
     */
    fun safeFileName(name: String?, mimeType: String?): String {
        val cleaned = name.orEmpty().replace(FORBIDDEN, "_").trim().trimStart('.').trim()
        val base = cleaned.ifEmpty { "download" }
        if (base.substringAfterLast('.', "").isNotEmpty()) return base
        val extension = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        return if (extension.isNullOrEmpty()) base else "$base.$extension"
    }

    /**
     * Script para un enlace blob: (solo la página puede leerlo): lee el blob en base64 y se lo
     * pasa a BalmasedaApp.saveBlob. Un fallo en la página también llega al puente, con datos
     * vacíos.
     */
    fun blobScriptFor(url: String, name: String, mimeType: String): String = """
(function () {
  var url = ${JSONObject.quote(url)};
  var name = ${JSONObject.quote(name)} || (window.__balmasedaNames && window.__balmasedaNames[url]) || '';
  var type = ${JSONObject.quote(mimeType)};
  function fail() { BalmasedaApp.saveBlob('', name, type); }
  fetch(url).then(function (r) { return r.blob(); }).then(function (blob) {
    var reader = new FileReader();
    reader.onload = function () {
      var data = String(reader.result);
      BalmasedaApp.saveBlob(data.substring(data.indexOf(',') + 1), name, type || blob.type || '');
    };
    reader.onerror = fail;
    reader.readAsDataURL(blob);
  }).catch(fail);
})();
"""

    /** Guarda los datos en base64 en Descargas y avisa con un toast de si se ha guardado. */
    fun saveBlob(activity: Activity, base64: String, name: String, mimeType: String) {
        val saved = try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // Sin datos: la página no pudo leer el blob
            if (bytes.isEmpty()) throw IOException("sin datos")
            write(activity, safeFileName(name, mimeType), mimeType, bytes)
            true
        } catch (_: Exception) {
            false
        }
        activity.runOnUiThread {
            Toast.makeText(activity, if (saved) R.string.download_done else R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun write(activity: Activity, fileName: String, mimeType: String, bytes: ByteArray) {
        // MediaStore.Downloads exists from API 29; below it, the public folder is written directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            File(dir, fileName).writeBytes(bytes)
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType.ifBlank { "application/octet-stream" })
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = activity.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore no creó el archivo")
        val out = resolver.openOutputStream(uri) ?: throw IOException("no se pudo abrir $uri")
        out.use { it.write(bytes) }
    }
}

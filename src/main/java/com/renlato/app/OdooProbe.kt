package com.renlato.app

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Comprueba que una URL es una base de datos de Odoo: consulta version_info por JSON-RPC
 * y rechaza la respuesta si no trae server_version.
 */
object OdooProbe {

    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

    private const val TIMEOUT_MS = 10_000

    // Solo se lee un trozo de la respuesta.
    private const val MAX_BODY_CHARS = 4096

    /** Interpretación pura del resultado de la sonda. [location] es la cabecera Location si hay redirección. */
    fun interpret(origin: String, httpCode: Int, location: String?, body: String): ProbeStep = when {
        // Redirect targets go through ServerUrl.normalize; a redirect back to the same origin is
        // rejected so it cannot loop.
        httpCode in REDIRECT_CODES -> {
            val target = location?.let { ServerUrl.normalize(it) }
            if (target == null) ProbeStep.NotOdoo("redirección no válida")
            else if (target == origin) ProbeStep.NotOdoo("HTTP $httpCode")
            else ProbeStep.Redirect(target)
        }
        httpCode != 200 -> ProbeStep.NotOdoo("HTTP $httpCode")
        // This is a plain substring test on at most the first MAX_BODY_CHARS characters, so a
        // server_version key placed later is not seen.
        body.contains("server_version") -> ProbeStep.Ok(origin)
        else -> ProbeStep.NotOdoo("sin versión de Odoo")
    }

    /** Sonda de red: sigue una redirección como máximo; si hay otra, devuelve NotOdoo. */
    fun check(origin: String): ProbeStep {
        val first = request(origin)
        if (first !is ProbeStep.Redirect) return first
        // Only one hop is followed; a redirect from the target is reported as NotOdoo. Ok then
        // carries the redirected origin.
        val second = request(first.origin)
        return if (second is ProbeStep.Redirect) ProbeStep.NotOdoo("demasiadas redirecciones") else second
    }

    private fun request(origin: String): ProbeStep {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$origin/web/webclient/version_info").openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Redirects are handled by hand so each target is normalized and checked by
                // interpret.
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write("""{"jsonrpc":"2.0","method":"call","params":{}}""".toByteArray()) }
            val code = conn.responseCode
            val body = if (code == 200) {
                conn.inputStream.bufferedReader().use { reader ->
                    val buf = CharArray(MAX_BODY_CHARS)
                    // One read call may return fewer characters than are available; -1 on an empty
                    // stream gives an empty body.
                    val n = reader.read(buf)
                    if (n > 0) String(buf, 0, n) else ""
                }
            } else ""
            interpret(origin, code, conn.getHeaderField("Location"), body)
        } catch (e: Exception) {
            // Error técnico (DNS, timeout, TLS…): se traduce a un motivo legible.
            ProbeStep.NotOdoo(describe(e))
        } finally {
            // Runs on success and on any exception.
            conn?.disconnect()
        }
    }

    fun describe(e: Exception): String = when (e) {
        is UnknownHostException -> "no se encontró esa dirección"
        is SocketTimeoutException -> "el servidor tardó demasiado en responder"
        is SSLException -> "el certificado de seguridad no es válido"
        else -> "no hay conexión con el servidor"
    }
}

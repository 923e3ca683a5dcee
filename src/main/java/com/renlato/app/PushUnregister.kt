/*
 * Posts a JSON-RPC "call" carrying the push token to the server's unregister path, using the given
 * session cookie. It is best effort: every exception is swallowed, and the connection is always
 * closed.
 */
package com.renlato.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PushUnregister {
    fun send(serverOrigin: String, token: String, cookie: String) {
        // With no cookie there is no session to send, so no request is made.
        if (cookie.isBlank()) return

        var connection: HttpURLConnection? = null
        try {
            connection = (URL("$serverOrigin/balmaseda_app/unregister")
                .openConnection() as HttpURLConnection).apply {
                // Each timeout is 3 s, so a stalled server can block the calling thread for
                // several seconds.
                connectTimeout = 3_000
                readTimeout = 3_000
                // A redirect is not followed; it simply ends the exchange.
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Cookie", cookie)
            }

            val payload = JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", "call")
                .put("params", JSONObject().put("token", token))
                .toString()

            connection.outputStream.use { stream ->
                stream.write(payload.toByteArray(Charsets.UTF_8))
            }
            // Reading responseCode is what sends the body and waits for the reply. The value
            // itself is discarded.
            connection.responseCode
        } catch (_: Exception) {
            // Una baja fallida no impide continuar; el token puede quedar registrado en el servidor.
        } finally {
            connection?.disconnect()
        }
    }
}

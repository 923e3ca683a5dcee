/*
 * Checks for an app update at most once per 24 hours and hands the result to a callback. If the
 * last check is recent, the stored info is returned at once. Otherwise the check time is saved
 * before fetching, so a failed fetch still blocks retries for a day. The fetch runs on a
 * background thread and stores good data. The callback always runs on the UI thread and gets the
 * fetched info, or else the cached info, which may be null.
 */
package com.renlato.app

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object VersionChecker {
    private const val ENDPOINT = "https://updates.example/push/v1/app_version"
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    fun check(activity: Activity, onResult: (VersionInfo?) -> Unit) {
        val now = System.currentTimeMillis()
        val cached = Prefs.getVersionInfo(activity)
        val lastTime = Prefs.getVersionCheckedAt(activity)
        // The cache counts as fresh only if the clock has not gone backwards; for example,
        // lastTime 1000 and now 500 triggers a refetch.
        if (lastTime > 0 && now >= lastTime && now - lastTime < DAY_MS) {
            onResult(cached)
            return
        }
        Prefs.setVersionCheckedAt(activity, now)
        thread {
            val fetched = fetch()
            if (fetched != null) Prefs.setVersionInfo(activity, fetched)
            activity.runOnUiThread { onResult(fetched ?: cached) }
        }
    }

    private fun fetch(): VersionInfo? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                instanceFollowRedirects = false
            }
            if (connection.responseCode != 200) return null
            // Una sola lectura de hasta 4096 caracteres
            val text = connection.inputStream.bufferedReader().use { reader ->
                val buffer = CharArray(4096)
                val read = reader.read(buffer)
                if (read <= 0) null else String(buffer, 0, read)
            } ?: return null
            val json = JSONObject(text)
            val latest = json.getInt("latest_code")
            val min = json.getInt("min_code")
            val url = json.getString("download_url")
            if (latest < 1 || min < 1 || min > latest) return null
            // Misma validación https antes de persistir
            if (VersionPolicy.decide(0, latest, min, url, 0) == VersionNotice.NONE) return null
            VersionInfo(latest, min, url)
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}

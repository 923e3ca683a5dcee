/*
 * Keeps the app's settings in one private SharedPreferences file, read and written through the
 * shared prefs helper. The settings are the saved server origin, push state and version-check
 * data. Each getter falls back to a fixed default when its key is missing. Each setter makes a
 * single edit and commits it with apply, which writes asynchronously, so a read right after a
 * write in the same process already sees the new value.
 */
package com.renlato.app

import android.content.Context
import android.content.SharedPreferences

/** Preferencias de la app: servidor configurado, push y avisos de versión. */
object Prefs {
    private const val FILE = "balmaseda"
    private const val KEY_SERVER = "server_url"
    private const val KEY_PUSH_TOKEN = "push_token"
    private const val KEY_PUSH_ACTIVE = "push_active"
    private const val KEY_PUSH_PERMISSION_ASKED = "push_permission_asked"
    private const val KEY_VERSION_CHECKED_AT = "version_checked_at"
    private const val KEY_LATEST_CODE = "latest_code"
    private const val KEY_MIN_CODE = "min_code"
    private const val KEY_DOWNLOAD_URL = "download_url"
    private const val KEY_DISMISSED_CODE = "dismissed_code"
    private const val KEY_WEBVIEW_WARNED_MAJOR = "webview_warned_major"

    /**
     * Returns null both before any server is saved and after clearServer removes the key.
     */
    fun getServer(c: Context): String? = prefs(c).getString(KEY_SERVER, null)

    fun setServer(c: Context, origin: String) {
        prefs(c).edit().putString(KEY_SERVER, origin).apply()
    }

    fun clearServer(c: Context) {
        prefs(c).edit().remove(KEY_SERVER).apply()
    }

    /**
     * Never returns null: a missing token and a stored null both come back as the empty default.
     */
    fun getPushToken(c: Context): String = prefs(c).getString(KEY_PUSH_TOKEN, "") ?: ""

    fun setPushToken(c: Context, token: String) {
        prefs(c).edit().putString(KEY_PUSH_TOKEN, token).apply()
    }

    /**
     * Push counts as active until setPushActive(false) is written explicitly.
     */
    fun isPushActive(c: Context): Boolean = prefs(c).getBoolean(KEY_PUSH_ACTIVE, true)

    fun setPushActive(c: Context, active: Boolean) {
        prefs(c).edit().putBoolean(KEY_PUSH_ACTIVE, active).apply()
    }

    fun wasPushPermissionAsked(c: Context): Boolean = prefs(c).getBoolean(KEY_PUSH_PERMISSION_ASKED, false)

    fun setPushPermissionAsked(c: Context) {
        prefs(c).edit().putBoolean(KEY_PUSH_PERMISSION_ASKED, true).apply()
    }

    fun getVersionCheckedAt(c: Context): Long = prefs(c).getLong(KEY_VERSION_CHECKED_AT, 0L)

    fun setVersionCheckedAt(c: Context, time: Long) {
        prefs(c).edit().putLong(KEY_VERSION_CHECKED_AT, time).apply()
    }

    /**
     * Returns null unless the URL exists and both codes are positive; for example, latest 12, min
     * 0 and a stored URL gives null because min is not above zero.
     */
    fun getVersionInfo(c: Context): VersionInfo? {
        val latest = prefs(c).getInt(KEY_LATEST_CODE, 0)
        val min = prefs(c).getInt(KEY_MIN_CODE, 0)
        val url = prefs(c).getString(KEY_DOWNLOAD_URL, null) ?: return null
        return if (latest > 0 && min > 0) VersionInfo(latest, min, url) else null
    }

    /**
     * All three values go into one edit, so getVersionInfo never sees a new code paired with an
     * old URL from this writer.
     */
    fun setVersionInfo(c: Context, info: VersionInfo) {
        prefs(c).edit()
            .putInt(KEY_LATEST_CODE, info.latestCode)
            .putInt(KEY_MIN_CODE, info.minCode)
            .putString(KEY_DOWNLOAD_URL, info.downloadUrl)
            .apply()
    }

    fun getDismissedVersionCode(c: Context): Int = prefs(c).getInt(KEY_DISMISSED_CODE, 0)

    fun setDismissedVersionCode(c: Context, code: Int) {
        prefs(c).edit().putInt(KEY_DISMISSED_CODE, code).apply()
    }

    fun getWarnedWebViewMajor(c: Context): Int = prefs(c).getInt(KEY_WEBVIEW_WARNED_MAJOR, 0)

    fun setWarnedWebViewMajor(c: Context, major: Int) {
        prefs(c).edit().putInt(KEY_WEBVIEW_WARNED_MAJOR, major).apply()
    }

    /**
     * Every accessor reopens the file by name with MODE_PRIVATE instead of caching the instance.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}

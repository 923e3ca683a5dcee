/*
 * On Android 13 and later, when notifications are not yet allowed, this shows an explanation
 * dialog and then the system request for POST_NOTIFICATIONS. The Prefs flag limits the dialog to a
 * single showing.
 */
package com.renlato.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build

/** Pide el permiso para mostrar avisos (obligatorio desde Android 13). */
object PushPermission {

    /**
     * The activity's permission result callback receives the answer tagged with this code.
     */
    private const val REQUEST_CODE = 1004

    fun askIfNeeded(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) return

        // Solo preguntamos una vez.
        if (Prefs.wasPushPermissionAsked(activity)) return
        // The flag is stored before the dialog appears. Cancelling or dismissing it still counts
        // as asked.
        Prefs.setPushPermissionAsked(activity)

        AlertDialog.Builder(activity)
            .setTitle(R.string.push_permission_title)
            .setMessage(R.string.push_permission_explanation)
            .setPositiveButton(R.string.push_permission_accept) { _, _ ->
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_CODE
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}

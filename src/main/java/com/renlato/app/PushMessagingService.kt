/*
 * Handles Firebase Cloud Messaging callbacks by saving each new token to Prefs and turning
 * accepted data messages into notifications. A message is dropped if it has no data, if
 * notification permission is missing on Android 13 or later, or if PushReceiptPolicy rejects it
 * for the configured server. Accepted messages get their text from PushPayload. The notification
 * is posted on a channel that is created on first use, and tapping it reopens MainActivity with
 * the message's base_url and path.
 */
package com.renlato.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM: guarda el token nuevo y muestra las notificaciones de datos que acepta PushReceiptPolicy
 * para el servidor configurado.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Prefs.setPushToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without a data map produce no notification here.
        if (message.data.isEmpty()) return
        // Android 13+ exige POST_NOTIFICATIONS para mostrarlas; sin permiso no se muestran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) return
        val configuredOrigin = Prefs.getServer(this)
        // The policy sees the push flag, the saved origin and the message's raw base_url and path;
        // a rejection returns silently.
        if (!PushReceiptPolicy.accepts(Prefs.isPushActive(this), configuredOrigin, message.data["base_url"], message.data["path"])) return

        val payload = PushPayload.parse(
            message.data,
            configuredOrigin,
            getString(R.string.app_name),
            getString(R.string.push_default_body)
        )

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notificationManager)

        // CLEAR_TOP with SINGLE_TOP delivers to an existing MainActivity instead of stacking a new
        // one. The extras carry the raw message fields, not the parsed payload.
        val openIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(MainActivity.EXTRA_PUSH_BASE_URL, message.data["base_url"])
            .putExtra(MainActivity.EXTRA_PUSH_PATH, message.data["path"])
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code uses the same base_url/tag hash as the notification id. Messages with
        // an equal pair reuse one PendingIntent, and FLAG_UPDATE_CURRENT swaps in the latest
        // extras.
        val pending = PendingIntent.getActivity(
            this,
            "${message.data["base_url"]}/${payload.tag}".hashCode(),
            openIntent,
            pendingFlags
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.rgb(15, 94, 85))
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // El id se deriva de la base y la etiqueta.
        notificationManager.notify("${message.data["base_url"]}/${payload.tag}".hashCode(), notification)
    }

    private fun createChannel(notificationManager: NotificationManager) {
        // Channels exist only from API 26; older devices rely on the builder's PRIORITY_HIGH
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // An existing channel is returned early, so edited names or importance reach only devices
        // where the channel is first created.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.push_channel_description)
            enableVibration(true)
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
        }
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        /**
         * The builder posts under this id, so changing it makes the system treat it as a new
         * channel.
         */
        const val CHANNEL_ID = "mensajes"
    }
}

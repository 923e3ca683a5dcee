/*
 * Drives PushMessagingService directly with FCM-shaped data messages under Robolectric and checks
 * what reaches the user: the notification channel, the posted notification, the intent its tap
 * carries and the page MainActivity then loads. Each test builds messages with message(), reads
 * the posted list through shown() and unwraps the tap intent through tap(). setUp must run first.
 * It starts Firebase, saves the server that a message's base_url has to match and grants the
 * notification permission, which one test later revokes.
 */
package com.renlato.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push: de FCM (PushMessagingService) a la notificación y de ella a MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Field initializers run when JUnit builds the instance, before setUp, so the service is
     * created before Firebase is started; the tests only call its methods afterwards.
     */
    private val service = Robolectric.setupService(PushMessagingService::class.java)

    @Before
    fun setUp() {
        TestHost.startFirebase()
        Prefs.setServer(app, "https://erp.example")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Mensaje de datos como lo entrega FCM. */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("123456789012@fcm.googleapis.com").apply { data.forEach { addData(it.first, it.second) } }.build()

    /**
     * Lists the notifications currently posted, so one that replaced another counts once.
     */
    private fun shown(): List<Notification> = shadowOf(notifications).allNotifications

    /** El intent que abre la notificación al tocarla. */
    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun aMessageForTheServerShowsOneNotificationPerTag() {
        service.onMessageReceived(message("base_url" to "https://erp.example", "path" to "/odoo/discuss", "title" to "Ana", "body" to "Hola", "tag" to "chat"))
        val channel = notifications.getNotificationChannel(PushMessagingService.CHANNEL_ID)
        assertEquals(app.getString(R.string.push_channel_name), channel.name)
        assertEquals(app.getString(R.string.push_channel_description), channel.description)
        // single() fails on zero or on two notifications, which is how the test checks one per
        // tag.
        val first = shown().single()
        assertEquals("Ana", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hola", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_notification, first.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, tap(first).component!!.className)
        assertEquals("/odoo/discuss", tap(first).getStringExtra(MainActivity.EXTRA_PUSH_PATH))

        // Same base_url and tag: replaced; blank title and body take the defaults
        service.onMessageReceived(message("base_url" to "https://erp.example", "path" to "/odoo/discuss", "title" to " ", "tag" to "chat"))
        // single() again proves the replacement rather than a second notification beside the
        // first.
        val second = shown().single()
        assertEquals(app.getString(R.string.app_name), second.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.push_default_body), second.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun theTapOpensItsPageInANewOrRunningMainActivity() {
        service.onMessageReceived(message("base_url" to "https://erp.example", "path" to "/odoo/discuss"))
        val tap = tap(shown().single())
        val started = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("https://erp.example/odoo/discuss", shadowOf(started.get().webView).lastLoadedUrl)

        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Without the path extra the activity opens the server's /web page.
        assertEquals("https://erp.example/web", shadowOf(running.get().webView).lastLoadedUrl)
        // Intent(tap) copies the tap intent and the new extra overrides its path, so newIntent on
        // the running activity reloads to /odoo/action-5.
        running.newIntent(Intent(tap).putExtra(MainActivity.EXTRA_PUSH_PATH, "/odoo/action-5"))
        assertEquals("https://erp.example/odoo/action-5", shadowOf(running.get().webView).lastLoadedUrl)
    }

    @Test
    fun messagesThatMustNotShowAreDropped() {
        val good = arrayOf("base_url" to "https://erp.example", "path" to "/odoo")
        // Each call below has one reason to be dropped: push turned off, another host, another
        // port, a protocol-relative path, a path without a leading slash, no data, then the
        // permission denied. The zero count at the end covers all seven.
        Prefs.setPushActive(app, false)
        service.onMessageReceived(message(*good))
        Prefs.setPushActive(app, true)
        service.onMessageReceived(message("base_url" to "https://otro.example", "path" to "/odoo"))
        service.onMessageReceived(message("base_url" to "https://erp.example:8443", "path" to "/odoo"))
        service.onMessageReceived(message("base_url" to "https://erp.example", "path" to "//otro.example/odoo"))
        service.onMessageReceived(message("base_url" to "https://erp.example", "path" to "odoo"))
        service.onMessageReceived(message())
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(message(*good))
        assertEquals(0, shown().size)
    }

    @Test
    fun aNewTokenIsSavedAndHandedToThePage() {
        // The token is saved before any activity exists and reaches the page through the bridge.
        service.onNewToken("tok-9")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The page start is fired by hand on the activity's own client, with a URL on the saved
        // server.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "https://erp.example/odoo", null)
        val bridge = shadowOf(activity.webView).getJavascriptInterface("BalmasedaApp") as AppBridge
        assertEquals("tok-9", bridge.getPushToken())
    }
}

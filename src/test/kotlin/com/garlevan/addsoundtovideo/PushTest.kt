package com.garlevan.addsoundtovideo

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.fcm.MyFirebaseMessagingService
import com.garlevan.addsoundtovideo.ui.activity.MainActivity
import com.garlevan.addsoundtovideo.ui.activity.SettingsActivity
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PushTest : ScreenSteps() {
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    /** The store's image server: one 6x4 PNG. */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        createContext("/promo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun deliver(vararg entries: Pair<String, String>) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { entries.forEach { (k, v) -> putString(k, v) } }))
    }

    private fun posted(): Notification? {
        val end = System.currentTimeMillis() + 10_000
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        return notifications.allNotifications.singleOrNull()
    }

    private fun Notification.tap() = shadowOf(contentIntent).savedIntent

    /** A notification payload, as FCM hands it over. */
    private fun deliverNews() = deliver("gcm.notification.e" to "1", "gcm.notification.title" to "New songs", "gcm.notification.body" to "Try them")

    /** A data payload: another app's promotion with its picture. */
    private fun deliverPromo() = deliver(
        "title" to "Our new app", "body" to "Edit photos",
        "imageUrl" to "http://localhost:${server.address.port}/promo.png", "packageName" to "com.example.photos"
    )

    @Test
    fun notificationPayloadPostsTheTextNotificationThatOpensHome() {
        deliverNews()
        val shown = posted()!!
        assertEquals("New songs", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Try them", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shown.tap().component?.className)
    }

    @Test
    fun dataPayloadPostsThePictureThatOpensTheStorePage() {
        deliverPromo()
        val shown = posted()!!
        assertEquals("Our new app", shown.extras.getString(Notification.EXTRA_TITLE))
        val picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!
        assertEquals(6 to 4, picture.width to picture.height)
        // No Play Store on this device: the web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photos", shown.tap().dataString)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        manager.cancelAll()
        deliverPromo()
        assertEquals("market://details?id=com.example.photos", posted()!!.tap().dataString)
    }

    @Test
    fun pushSwitchedOffInSettingsPostsNothing() {
        val main = home()
        main.click(R.id.setting_button)
        follow(main, SettingsActivity::class.java).findViewById<SwitchCompat>(R.id.switch_push_notification).click()
        deliverNews()
        deliverPromo()
        Thread.sleep(500)
        idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

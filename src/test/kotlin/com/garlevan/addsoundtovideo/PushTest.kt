/*
 * Tests how the messaging service turns incoming push messages into system notifications. deliver
 * builds the service through Robolectric and hands it a RemoteMessage made of plain string extras.
 * posted then waits for the notification, since a data payload's picture is fetched over HTTP from
 * the local server started before each test. Without the store package the tap opens the web page;
 * once that package is installed it opens a market link. Switching push off in settings must
 * suppress both kinds of message.
 */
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
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    /** The promotion's picture, a 6x4 PNG, served from this machine. */
    @Before
    fun servePicture() {
        MakerServer.start()
        // An all-black 6x4 image; only its size is checked, so its pixels do not matter.
        ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", File(MakerServer.data, "promo.png"))
    }

    private fun deliver(vararg entries: Pair<String, String>) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { entries.forEach { (k, v) -> putString(k, v) } }))
    }

    /**
     * Waits until at least one notification is posted, then requires exactly one, so a duplicate
     * post fails the test.
     */
    private fun posted(): Notification = await { notifications.allNotifications.ifEmpty { null } }.single()

    /**
     * The intent saved in the notification's PendingIntent is what a tap would start.
     */
    private fun Notification.tapIntent() = shadowOf(contentIntent).savedIntent

    /** A notification payload, as FCM hands it over. */
    private fun deliverNews() = deliver("gcm.notification.e" to "1", "gcm.notification.title" to "New songs", "gcm.notification.body" to "Try them")

    /** A data payload: another app's promotion with its picture. */
    private fun deliverPromo() = deliver(
        "title" to "Our new app", "body" to "Edit photos",
        "imageUrl" to "http://localhost:${MakerServer.PORT}/promo.png", "packageName" to "com.example.photos"
    )

    @Test
    fun notificationPayloadPostsTheTextNotificationThatOpensHome() {
        deliverNews()
        val shown = posted()
        assertEquals("New songs", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Try them", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shown.tapIntent().component?.className)
    }

    @Test
    fun dataPayloadPostsThePictureThatOpensTheStorePage() {
        deliverPromo()
        val shown = posted()
        assertEquals("Our new app", shown.extras.getString(Notification.EXTRA_TITLE))
        val picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!
        // The decoded picture keeps the served size, width 6 and height 4.
        assertEquals(6 to 4, picture.width to picture.height)
        // No Play Store on this device: the web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photos", shown.tapIntent().dataString)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        // Clears the first notification, so single() in posted sees only the second one.
        manager.cancelAll()
        deliverPromo()
        assertEquals("market://details?id=com.example.photos", posted().tapIntent().dataString)
    }

    @Test
    fun pushSwitchedOffInSettingsPostsNothing() {
        // The switch starts on, so one tap turns push off; SettingsTest reads this back from
        // AppPreferences.
        homeButton(R.id.setting_button, SettingsActivity::class.java).findViewById<SwitchCompat>(R.id.switch_push_notification).tap()
        deliverNews()
        deliverPromo()
        // Real time passes so that a picture download, had one started, could finish and post;
        // still nothing may appear.
        passRealTime(500)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}

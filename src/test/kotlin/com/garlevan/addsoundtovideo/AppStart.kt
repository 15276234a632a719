package com.garlevan.addsoundtovideo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import com.garlevan.addsoundtovideo.ui.activity.SplashActivity
import mediastore.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start (README), not a test: boots the app under Robolectric as a device does — the
 * Application from the manifest, then the launcher activity — runs the main looper so the start-up
 * flow goes on, starts each activity a screen asks for (the device's part) and writes a screenshot
 * of every screen that opens to target/screens/. Run with `mvn test -Pstart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class AppStart {

    @Test
    fun start() {
        MakerServer.start() // the stand-in of the maker's server, for the pages and the version list
        val app = RuntimeEnvironment.getApplication()
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        // The device's media provider.
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The system announces the connection to the receivers that registered for it.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        for (step in 1..12) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            val name = activity.javaClass.simpleName
            println("screen $step: ${activity.javaClass.name}")
            screenshot(activity, File(screens, "%02d-%s.png".format(step, name)))
            val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: break
            val target = Class.forName(next.component?.className ?: break).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(target, next).setup().get()
        }
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

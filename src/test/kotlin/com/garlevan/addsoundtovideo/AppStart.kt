/*
 * Runs as a single JUnit test. It prepares the server and the media provider, launches the first
 * activity, then loops. Each pass takes a screenshot and follows the next started intent, until
 * none is left or twelve screens are done.
 */
package com.garlevan.addsoundtovideo

import android.app.Activity
import android.graphics.Bitmap
import mediastore.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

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
        // The output folder is wiped on each run, so only this run's screenshots remain.
        val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
        // The device's media provider.
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
        // Splash; the system announces the connection to the receivers that registered for it.
        var activity: Activity = launch().get()
        // Twelve steps bound the walk in case screens keep starting one another.
        for (step in 1..12) {
            // Five seconds of virtual time let the current screen's timers and delayed work run
            // before it is captured.
            passTime(5000)
            val name = activity.javaClass.simpleName
            println("screen $step: ${activity.javaClass.name}")
            val screenshot = activity.window.decorView.drawnBitmap()
            // Files are numbered by step and named after the activity class, so step 3 on
            // MainActivity gives 03-MainActivity.png; PNG is lossless, so the quality value has no
            // effect.
            File(screens, "%02d-%s.png".format(step, name)).outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // nextStartedActivity consumes the intent; no intent, or one without an explicit
            // component, ends the walk.
            val next = shadowOf(app).nextStartedActivity ?: break
            val target = Class.forName(next.component?.className ?: break).asSubclass(Activity::class.java)
            // setup() runs the new activity through create, start and resume and makes it visible,
            // as the system would for that intent.
            activity = Robolectric.buildActivity(target, next).setup().get()
        }
    }
}

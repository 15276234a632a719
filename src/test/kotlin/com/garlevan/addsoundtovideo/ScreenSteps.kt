package com.garlevan.addsoundtovideo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.MainActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The steps the tests take through the app's screens. */
abstract class ScreenSteps {
    protected val app = RuntimeEnvironment.getApplication()

    /** The screens this test opened, so it can close them all (as leaving the app does). */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Runs the main looper on, past click animations and posted work. */
    protected fun idle() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

    protected fun View.click() = performClick().also { idle() }

    protected fun Activity.click(id: Int) = findViewById<View>(id).click()

    protected fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    private fun <T : Activity> open(screen: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(screen, intent).also { opened += it }.setup().get().also { idle() }

    /** The home screen, as the user reaches it. */
    protected fun home(): MainActivity = open(MainActivity::class.java, null)

    /** The screen a home drawer item opens. */
    protected fun <T : Activity> homeDrawer(item: Int, screen: Class<T>): T = home().let { main ->
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
        follow(main, screen)
    }

    /** The screen started by the intent the last one sent. */
    protected fun <T : Activity> follow(from: Activity, screen: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent?.component?.className)
        return open(screen, intent)
    }

    /** The first view of this type in the tree. */
    protected fun <T : View> View.first(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).first(type) }
        else -> null
    }
}

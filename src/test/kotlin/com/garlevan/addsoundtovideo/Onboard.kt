package com.garlevan.addsoundtovideo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlevan.addsoundtovideo.ui.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.AppPreferences
import java.util.concurrent.TimeUnit

/** Steps of the start-up tests: the user's taps, the system's part and the stored state. */
internal object Onboard {
    val app get() = RuntimeEnvironment.getApplication()
    val storage = arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)

    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** A tap: the press animation runs before the action. */
    fun tap(view: View) { view.performClick(); pass(300) }

    /** Idles the main looper until [probe] gives a value (network answers come on other threads). */
    fun <T> await(probe: () -> T?): T {
        repeat(400) { ShadowLooper.idleMainLooper(); probe()?.let { return it }; Thread.sleep(25) }
        error("nothing came")
    }

    /** Gives answers from this machine's server time to come and be handled. */
    fun settle() = repeat(20) { Thread.sleep(50); ShadowLooper.idleMainLooper() }

    /** The activities started so far, by class name. */
    fun started(): List<String> =
        generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The app's start: Splash, then the system announces the connection. */
    fun launch(): ActivityController<SplashActivity> =
        Robolectric.buildActivity(SplashActivity::class.java).setup().also { app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }

    fun connected(on: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).run {
        setDefaultNetworkActive(on)
        val state = if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    fun stored(language: Boolean = false, welcome: Boolean = false, permission: Boolean = false) {
        if (language) AppPreferences.getInstance().setLanguage("en")
        if (welcome) AppPreferences.getInstance().setWelcomeShown(true)
        if (permission) shadowOf(app).grantPermissions(*storage)
    }

    /** The texts shown in a view tree (e.g. a snackbar's). */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

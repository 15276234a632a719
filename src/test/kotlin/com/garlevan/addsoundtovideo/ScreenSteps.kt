/*
 * Top-level helpers shared by the tests. Every wait advances Robolectric's paused main looper,
 * either on its fake clock alone (passTime) or in 20 ms steps alongside real sleeps (passRealTime,
 * await), so results that background threads post get run. Screens are built with an
 * ActivityController and brought to resumed. The app's own startActivity calls are read back from
 * the shadow application's queue, which nextStarted and started drain and follow opens. Permission
 * answers, connectivity and stored preferences are set through shadows and AppPreferences.
 */
package com.garlevan.addsoundtovideo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.MainActivity
import com.garlevan.addsoundtovideo.ui.activity.SplashActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkInfo
import unnamed.AppPreferences
import java.util.concurrent.TimeUnit

// The steps the tests take through the app's screens: the user's taps, the device's part (the main
// looper's clock, the system's answers, the frames it draws) and the screens the app opens.

/** The application under test (a new one for each test). */
internal val app: Application get() = RuntimeEnvironment.getApplication()

/** The storage permissions the app asks for. */
internal val storagePermissions = arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)

/** Runs the main looper's clock [ms] on: timers, animations and the work they post. */
internal fun passTime(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

/**
 * One device frame. The real-time helpers step in this size, so their durations round down:
 * passRealTime(50) runs two 20 ms steps, and anything under 20 ms runs none.
 */
private const val FRAME_MS = 20L

/** Runs the main looper along with real time for [ms], so other threads (network, ffmpeg) can post back. */
internal fun passRealTime(ms: Long) = repeat((ms / FRAME_MS).toInt()) { Thread.sleep(FRAME_MS); passTime(FRAME_MS) }

/**
 * Runs the main looper along with real time until [probe] gives a value other than null or false
 * (background work posts its results there), and returns it; fails after [seconds].
 */
internal fun <T : Any> await(seconds: Int = 60, probe: () -> T?): T {
    // The deadline is wall-clock time, not the looper's clock, because the awaited work runs on
    // real threads.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // A frame passes before the first probe, so even a probe that is already true costs 20 ms.
        passRealTime(FRAME_MS)
        // takeIf drops a false Boolean, so Boolean probes keep waiting; any other non-null value,
        // including 0 or an empty list, ends the wait.
        probe()?.takeIf { it != false }?.let { return it }
        // The probe is tried once more after the deadline passes, then check throws
        // IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
    }
}

/** Runs the clock [ms] on, drawing [view] every frame as the device does (drawing moves drawers and waveforms). */
internal fun drawFrames(view: View, ms: Long) {
    // Width and height are at least 1, because createBitmap rejects a zero size, which a view not
    // yet laid out has.
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    // The clock steps before each draw: 200 ms gives ten steps and ten draws.
    repeat((ms / FRAME_MS).toInt()) { passTime(FRAME_MS); view.draw(Canvas(bitmap)) }
}

/** What the view draws. */
internal fun View.drawnBitmap(): Bitmap =
    Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

/** A tap: the click, then its press effect and the work it posts (many screens act 1 s after the tap). */
internal fun View.tap() { performClick(); passTime() }

/**
 * The id must be in this screen's layout; otherwise findViewById gives null and the tap throws.
 */
internal fun Activity.tap(id: Int) = findViewById<View>(id).tap()

/** A finger down, moving and up at the (ms, x) points at height [y]; a gesture of 300 ms or more lasts that long. */
internal fun View.gesture(vararg points: Pair<Long, Float>, y: Float = 5f) {
    // All events share this down time, and each event's time is down plus its ms, so the points'
    // ms are offsets from the touch-down.
    val down = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (ms, x) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        // Only a last point at 300 ms or more sleeps, for its whole offset, so the real clock also
        // passes that long before the up; shorter gestures dispatch at once.
        if (i == points.size - 1 && ms >= 300) Thread.sleep(ms)
        // Meta state 0; every point uses the same y.
        dispatchTouchEvent(MotionEvent.obtain(down, down + ms, action, x, y, 0))
    }
}

/** The texts shown in a view tree (a toolbar's, a snackbar's). */
internal fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the link over [label] in [text]. */
internal fun clickLink(text: TextView, label: String) = (text.text as Spanned).let { s ->
    s.getSpans(0, s.length, ClickableSpan::class.java).single { s.getSpanStart(it) == s.indexOf(label) }.onClick(text)
}

/** The first view of this type in the tree. */
internal fun <T : View> View.first(type: Class<T>): T? = when {
    // A matching view is returned before its children are searched; the search goes depth first in
    // child order.
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).first(type) }
    else -> null
}

/** The screen as the system starts it for [intent] (its own by default), run to resumed and settled. */
internal fun <T : Activity> openController(screen: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(screen, intent).setup().also { passTime() }

/**
 * Returns only the activity; the controller that could pause or destroy it is dropped.
 */
internal fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T = openController(screen, intent).get()

/** The home screen, as the user reaches it. */
internal fun home(): MainActivity = open(MainActivity::class.java)

/** The screen a home screen button opens. */
internal fun <T : Activity> homeButton(button: Int, screen: Class<T>): T {
    // home() opens a new MainActivity on every call, so each button step starts from a fresh home
    // screen.
    home().tap(button)
    return follow(screen)
}

/** The screen a home drawer item opens. */
internal fun <T : Activity> homeDrawer(item: Int, screen: Class<T>): T {
    // performIdentifierAction runs the item's handler as a drawer tap would, without opening the
    // drawer.
    home().findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    passTime()
    return follow(screen)
}

/** The next screen or page the app started, past the system's permission request screens. */
internal fun nextStarted(): Intent? =
    generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

/** The screens the app started since the last look, by class name. */
internal fun started(): List<String> =
    generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

/** The next screen the app started, which must be [screen], opened as the system does. */
internal fun <T : Activity> follow(screen: Class<T>): T {
    // Drains intents up to and including the first screen that is not a permission request; the
    // intent, extras included, is then handed to the new screen as the system would.
    val intent = nextStarted()
    assertEquals(screen.name, intent?.component?.className)
    return open(screen, intent)
}

/** The device's part: the user answers the screen's last permission request (the app's grants follow); returns it. */
internal fun Activity.answerPermissions(grant: Boolean): ShadowActivity.PermissionsRequest {
    // The screen must already have asked, or there is no last request to answer.
    val request = shadowOf(this).lastRequestedPermission
    val permissions = request.requestedPermissions
    // The shadow application's grants change before the callback, so a permission check inside
    // onRequestPermissionsResult already sees the answer.
    if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every permission in the request gets the same result; a mixed answer cannot be given.
    onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    return request
}

/** The app's start: Splash, then the system announces the connection. */
internal fun launch(): ActivityController<SplashActivity> =
    Robolectric.buildActivity(SplashActivity::class.java).setup().also { app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }

/** The device's connection (a test device starts connected). */
internal fun connected(on: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).run {
    // Sets both the default-network flag and the active NetworkInfo, so either way of checking the
    // connection sees the same state.
    setDefaultNetworkActive(on)
    val state = if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
    // A Wi-Fi network, subtype 0, with no detailed state, always reported available; only its
    // state follows on.
    setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
}

/** What earlier starts left: a chosen language, the accepted welcome, the granted storage permission. */
internal fun stored(language: Boolean = false, welcome: Boolean = false, permission: Boolean = false) {
    // Each flag writes only its own item; false leaves whatever is already stored untouched.
    if (language) AppPreferences.getInstance().setLanguage("en")
    if (welcome) AppPreferences.getInstance().setWelcomeShown(true)
    // The permission is granted on the shadow application, not stored in preferences.
    if (permission) shadowOf(app).grantPermissions(*storagePermissions)
}

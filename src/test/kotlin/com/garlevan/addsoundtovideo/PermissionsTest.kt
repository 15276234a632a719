package com.garlevan.addsoundtovideo

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.drawable.Animatable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.Onboard.app
import com.garlevan.addsoundtovideo.Onboard.pass
import com.garlevan.addsoundtovideo.Onboard.started
import com.garlevan.addsoundtovideo.Onboard.tap
import com.garlevan.addsoundtovideo.ui.activity.*
import com.garlevan.addsoundtovideo.view.TappableButton
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.MediaStoreFetcher

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /** The device's video collection: one video in folder "7". */
    class Videos : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) addRow(arrayOf("/sdcard/DCIM/a.mp4", 1, "DCIM", "7", 0, 4000)) }
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val screen by lazy { Onboard.open(PermissionsActivity::class.java) }

    /** Allow, then the system's answer. */
    private fun allow(result: Int) {
        tap(screen.findViewById(R.id.allow_access_button))
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Onboard.storage.toList(), request.requestedPermissions.toList())
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun grantedShowsTheCheckScansTheVideosAndOpensMainOnce() {
        Robolectric.setupContentProvider(Videos::class.java, MediaStore.AUTHORITY)
        Onboard.stored(language = true, welcome = true)
        Onboard.launch(); pass(1000)
        assertEquals(listOf(PermissionsActivity::class.java.name), started())
        allow(PackageManager.PERMISSION_GRANTED)
        assertTrue(screen.findViewById<ImageView>(R.id.permission_logo).drawable is Animatable)
        assertEquals(screen.getString(R.string.alert_title_success_label), screen.findViewById<TextView>(R.id.permission_label_text).text)
        pass(2000)
        assertEquals("/sdcard/DCIM/a.mp4", Onboard.await { MediaStoreFetcher.folderMap["7"] }.single().path)
        assertEquals(listOf(MainActivity::class.java.name), started())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deniedShowsWhyAndAllowsAgain() {
        allow(PackageManager.PERMISSION_DENIED)
        pass(10)
        assertTrue(screen.getString(R.string.permission_access_msg) in Onboard.texts(screen.window.decorView))
        assertTrue(screen.findViewById<TappableButton>(R.id.allow_access_button).isEnabled)
        pass(3000)
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun denyAndBackLeaveTheApp() {
        tap(screen.findViewById(R.id.deny_access_button))
        assertTrue(screen.isFinishing)

        val again = Onboard.open(PermissionsActivity::class.java)
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
    }
}

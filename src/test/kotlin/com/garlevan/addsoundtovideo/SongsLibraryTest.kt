/*
 * Checks which songs the library lists and what a tap on one does. Five files are registered and
 * only one qualifies. The 29 s song, the one not flagged as music, the one deleted after
 * registering and the .ogg copy are all left out, while the 30 s MP3 passes. Tapping its row
 * starts SongEditorActivity with the file's absolute path and title, and closes the library.
 */
package com.garlevan.addsoundtovideo

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.SongEditorActivity
import com.garlevan.addsoundtovideo.ui.activity.SongsLibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SongsLibraryTest {
    @Before
    fun setUp() = Editor.setUp()

    @After
    fun tearDown() = Editor.tearDown()

    @Test
    fun listsMusicOfSupportedTypeThatExistsAndLasts30sAndATapOpensTheEditor() {
        val song = TestMedia.song("Long tune.mp3", 30)
        TestMedia.register(song, music = true)
        TestMedia.register(TestMedia.song("Short tune.mp3", 29), music = true)
        TestMedia.register(TestMedia.song("Ringtone.mp3", 40), music = false)
        TestMedia.song("Gone.mp3", 40).apply { TestMedia.register(this, music = true); delete() }
        TestMedia.register(song.copyTo(File(song.parentFile, "Other.ogg")), music = true)
        // Tracks are loaded only after every row exists, and the library opens only once the scan
        // is done.
        SongToVideoApp.instance.loadMusicTracks()
        await { Editor.scanned() }
        val library = open(SongsLibraryActivity::class.java)
        val list = library.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        // The row shows the title without extension, the artist TestMedia.register writes, and the
        // duration as mm:ss.
        assertEquals(listOf("Long tune", "Test artist", "00:30"),
            listOf(R.id.song_title_text, R.id.song_artist_text, R.id.song_duration_text).map { row.findViewById<TextView>(it).text.toString() })
        row.tap()
        val intent = nextStarted()!!
        assertEquals(SongEditorActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(song.absolutePath, "Long tune"), listOf(intent.getStringExtra("audio_path"), intent.getStringExtra("audio_title")))
        assertTrue(library.isFinishing)
    }
}

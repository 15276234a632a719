package com.garlevan.addsoundtovideo

import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.Onboard.pass
import com.garlevan.addsoundtovideo.Onboard.started
import com.garlevan.addsoundtovideo.Onboard.tap
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.AppPreferences

@RunWith(RobolectricTestRunner::class)
class LanguagesTest {
    private val screen = Robolectric.buildActivity(LanguagesActivity::class.java).setup()
    private fun row(i: Int) = screen.get().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(i)

    @Test
    fun tappedLanguageIsStoredAndTheScreenComesBackInItThenContinueOpensWelcome() {
        val names = screen.get().resources.getStringArray(R.array.app_language_names).toList()
        assertEquals(names.size, screen.get().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals(names[2], row(2).findViewById<TextView>(R.id.language_name_text).text)
        val before = screen.get()
        tap(row(2))
        assertEquals("fr", AppPreferences.getInstance().getLanguage())
        assertNotSame(before, screen.get())
        assertEquals("fr", screen.get().resources.configuration.locales[0].language)
        assertTrue(row(2).findViewById<RadioButton>(R.id.language_radio).isChecked)

        tap(screen.get().findViewById(R.id.continue_button))
        assertEquals(listOf(WelcomeActivity::class.java.name), started())
    }

    @Test
    fun theChosenRowChangesNothingAndContinueAfterWelcomeOpensMainIn3s() {
        tap(row(1))
        val chosen = screen.get()
        tap(row(1))
        assertSame(chosen, screen.get())

        AppPreferences.getInstance().setWelcomeShown(true)
        tap(chosen.findViewById(R.id.continue_button))
        pass(2700)
        assertEquals(emptyList<String>(), started())
        pass(300)
        assertEquals(listOf(MainActivity::class.java.name), started())
    }
}

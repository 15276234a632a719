/*
 * Follows the language screen from a fresh launch: a row tap stores the language and recreates the
 * screen in it, and Continue routes to Welcome or, once Welcome has been shown, to Main after a
 * delay. The screen controller is kept so tests can read whichever activity instance is current
 * after a recreation and can take it down themselves. started() reports what was opened since the
 * last check, which lets the later tests show that repeated or abandoned Continue taps open at
 * most one screen.
 */
package com.garlevan.addsoundtovideo

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.add.music.to.video.R
import com.garlevan.addsoundtovideo.ui.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppPreferences

@RunWith(RobolectricTestRunner::class)
class LanguagesTest {
    /** Languages, as a fresh install reaches it from Splash. */
    private val screen = launch().let { passTime(100); openController(LanguagesActivity::class.java, nextStarted()) }
    /**
     * getChildAt gives the i-th laid-out row view, which matches adapter position i only while the
     * list is unscrolled.
     */
    private fun row(i: Int) = screen.get().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(i)

    @Test
    fun tappedLanguageIsStoredAndTheScreenComesBackInItThenContinueOpensWelcome() {
        assertEquals(LanguagesActivity::class.java, screen.get().javaClass)
        val names = screen.get().resources.getStringArray(R.array.app_language_names).toList()
        assertEquals(names.size, screen.get().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals(names[2], row(2).findViewById<TextView>(R.id.language_name_text).text)
        val before = screen.get()
        // Tapping the third row stores fr, recreates the activity as a new instance whose
        // configuration locale is fr, and checks that row in the new instance.
        row(2).tap()
        assertEquals("fr", AppPreferences.getInstance().getLanguage())
        assertNotSame(before, screen.get())
        assertEquals("fr", screen.get().resources.configuration.locales[0].language)
        assertTrue(row(2).findViewById<RadioButton>(R.id.language_radio).isChecked)

        // While Welcome has not been shown, Continue opens Welcome; a fresh launch then reads the
        // stored language and goes straight to Welcome too.
        screen.get().tap(R.id.continue_button)
        assertEquals(listOf(WelcomeActivity::class.java.name), started())
        // The next start reads the stored language: on to Welcome.
        launch(); passTime(100)
        assertEquals(listOf(WelcomeActivity::class.java.name), started())
    }

    @Test
    fun theChosenRowChangesNothingAndContinueAfterWelcomeOpensMainIn3s() {
        // The first tap on row 1 recreates the screen; tapping the already chosen row again keeps
        // the same instance.
        row(1).tap()
        val chosen = screen.get()
        row(1).tap()
        assertSame(chosen, screen.get())

        // With Welcome marked as shown, Continue opens Main only after a delay: nothing by 3000
        // ms, Main by 3300 ms.
        AppPreferences.getInstance().setWelcomeShown(true)
        chosen.findViewById<View>(R.id.continue_button).performClick()
        passTime(3000)
        assertEquals(emptyList<String>(), started())
        passTime(300)
        assertEquals(listOf(MainActivity::class.java.name), started())
    }

    @Test
    fun continueTwiceOpensMainOnceAndBackBeforeItOpensNothing() {
        AppPreferences.getInstance().setWelcomeShown(true)
        val languages = screen.get()
        // Two taps a second apart still start Main only once.
        repeat(2) { languages.findViewById<View>(R.id.continue_button).performClick(); passTime(1000) }
        passTime(3000)
        assertEquals(listOf(MainActivity::class.java.name), started())
        // A Continue tap followed by back and destruction before the delay ends opens nothing.
        languages.findViewById<View>(R.id.continue_button).performClick()
        passTime(1000)
        languages.onBackPressedDispatcher.onBackPressed()
        screen.pause().stop().destroy()
        passTime(3000)
        assertEquals(emptyList<String>(), started())
    }
}

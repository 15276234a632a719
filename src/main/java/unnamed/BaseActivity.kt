/*
 * Gives every screen a stored-language context before any resources load, and one back hook for
 * both system Back and toolbar Up. The language comes from AppPreferences inside
 * attachBaseContext(), so AppHolder.initialize() must already have run when the first activity is
 * created.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.Closeable
import java.util.Locale

/**
 * Base of every screen: routes system Back and the toolbar Up item to onBackNavigation(), and
 * applies the stored language.
 */
abstract class BaseActivity : AppCompatActivity() {
    val self: AppCompatActivity
        get() = this

    /**
     * Enabled from the start, so it consumes every Back press and the framework's own finish()
     * never runs; a subclass must call finish() itself.
     */
    private val backNavigationCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBackNavigation()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(applyStoredLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, backNavigationCallback)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the toolbar Up item; returning true marks it handled.
        if (item.itemId == android.R.id.home) {
            onBackNavigation()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called on system Back and on the toolbar Up item. Does nothing by default, so a screen that
     * does not override it stays open.
     */
    open fun onBackNavigation() {}

    /**
     * Registers a StartActivityForResult launcher. Safe to call from a property initializer, i.e.
     * before onCreate.
     */
    fun resultLauncher(): ResultLauncher<Intent, ActivityResult> =
        ResultLauncher { callback -> registerForActivityResult(ActivityResultContracts.StartActivityForResult(), callback) }

    /**
     * Scope of a screen transition; callers set the animation themselves, so closing it does nothing.
     */
    fun transitions(): Closeable = Closeable {}

    private fun applyStoredLanguage(base: Context): Context {
        // With no stored code the system language stays.
        val language = AppPreferences.getInstance().getLanguage() ?: return base
        // Stored codes may use underscores; "pt_BR" becomes the tag "pt-BR" before parsing.
        val locale = Locale.forLanguageTag(language.replace('_', '-'))
        // Changes the default for the whole process, so formatting that uses Locale.getDefault()
        // follows the chosen language too.
        Locale.setDefault(locale)
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        // Also flips layout to right-to-left for languages such as Arabic.
        configuration.setLayoutDirection(locale)
        // Returns a new context carrying the changed configuration; base itself is left as it was.
        return base.createConfigurationContext(configuration)
    }
}

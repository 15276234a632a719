/*
 * Single shared instance, created when the companion loads, that reads and writes typed values by
 * fixed keys. Every call looks the SharedPreferences file up again through AppHolder.context().
 * The instance may therefore exist before AppHolder.initialize(), but no getter or setter may run
 * before it. Writes use apply(): the new value is visible to reads at once, while the disk write
 * happens later.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored flags and choices, all in one SharedPreferences file (the app's default one),
 * one key per flag.
 */
class AppPreferences private constructor() {
    /**
     * A custom getter, not a stored field, so nothing is cached in this class.
     */
    private val preferences: SharedPreferences
        get() = AppHolder.context().let { it.getSharedPreferences(it.packageName + "_preferences", Context.MODE_PRIVATE) }

    /**
     * Version segment of the privacy-policy page path.
     */
    val privacyPolicyVersion: String = "1"

    fun setRewardUnlocked(value: Boolean) = putBoolean(KEY_REWARD_UNLOCKED, value)

    /**
     * Unset flags read as false here, while push notifications below default to true.
     */
    fun isDarkModeEnabled(): Boolean = preferences.getBoolean(KEY_DARK_MODE, false)

    fun setDarkModeEnabled(enabled: Boolean) = putBoolean(KEY_DARK_MODE, enabled)

    fun isPushNotificationEnabled(): Boolean = preferences.getBoolean(KEY_PUSH_NOTIFICATION, true)

    fun setPushNotificationEnabled(enabled: Boolean) = putBoolean(KEY_PUSH_NOTIFICATION, enabled)

    /**
     * The stored language code, or null while none was chosen.
     */
    fun getLanguage(): String? = preferences.getString(KEY_LANGUAGE, null)

    /**
     * Passing null removes the key, so hasLanguage() turns false again.
     */
    fun setLanguage(language: String?) {
        preferences.edit().putString(KEY_LANGUAGE, language).apply()
    }

    fun hasLanguage(): Boolean = getLanguage() != null

    /**
     * 0 when never set, which is the first row of AppLanguages.getAll().
     */
    fun getLanguagePosition(): Int = preferences.getInt(KEY_LANGUAGE_POSITION, 0)

    fun setLanguagePosition(position: Int) {
        preferences.edit().putInt(KEY_LANGUAGE_POSITION, position).apply()
    }

    fun setWelcomeShown(value: Boolean) = putBoolean(KEY_WELCOME_SHOWN, value)

    fun hasSeenWelcome(): Boolean = preferences.getBoolean(KEY_WELCOME_SHOWN, false)

    fun setTermsAccepted(value: Boolean) = putBoolean(KEY_TERMS_ACCEPTED, value)

    fun setPrivacyAccepted(value: Boolean) = putBoolean(KEY_PRIVACY_ACCEPTED, value)

    fun setFirstRun(value: Boolean) = putBoolean(KEY_FIRST_RUN, value)

    fun isWatermarkRemoved(): Boolean = preferences.getBoolean(KEY_WATERMARK_REMOVED, false)

    fun setWatermarkRemoved(removed: Boolean) = putBoolean(KEY_WATERMARK_REMOVED, removed)

    private fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    companion object {
        /**
         * Key of the selected language position; the language adapters are given the same key.
         */
        private const val KEY_LANGUAGE_POSITION = "KEY_APP_LANGUAGE_SELECTED"
        private const val KEY_LANGUAGE = "KEY_APP_LANGUAGE_CODE"
        private const val KEY_REWARD_UNLOCKED = "KEY_REWARD_UNLOCKED"
        private const val KEY_DARK_MODE = "KEY_DARK_MODE_ENABLED"
        private const val KEY_PUSH_NOTIFICATION = "KEY_PUSH_NOTIFICATION_ENABLED"
        private const val KEY_WELCOME_SHOWN = "KEY_WELCOME_SHOWN"
        private const val KEY_TERMS_ACCEPTED = "KEY_TERMS_ACCEPTED"
        private const val KEY_PRIVACY_ACCEPTED = "KEY_PRIVACY_ACCEPTED"
        private const val KEY_FIRST_RUN = "KEY_FIRST_RUN"
        private const val KEY_WATERMARK_REMOVED = "KEY_WATERMARK_REMOVED"

        /**
         * The constructor reads nothing, so building it needs no Context.
         */
        private val instance = AppPreferences()

        fun getInstance(): AppPreferences = instance
    }
}

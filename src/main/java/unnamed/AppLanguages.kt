/*
 * Pairs two string arrays by index, so row 2 becomes Triple(2, names[2], codes[2]); the code array
 * must be at least as long as the name array, or the map throws.
 */
package unnamed

import android.content.Context

import com.garlevan.add.music.to.video.R

/**
 * The app's language choices as (id, display name, language code); the id is the row index.
 */
object AppLanguages {
    fun getAll(context: Context): List<Triple<Int, String, String>> {
        val names = context.resources.getStringArray(R.array.app_language_names)
        val codes = context.resources.getStringArray(R.array.app_language_codes)
        return names.indices.map { i -> Triple(i, names[i], codes[i]) }
    }
}

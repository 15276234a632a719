// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
// have. One SQLite table holds the rows of content://media/external/{video,audio}/media and
// .../file, with the columns the app queries, inserts and deletes. It is not in the manifest: the
// tests and the start register it, as the device's part.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File

class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // The rows live in an in-memory database and are lost with the provider, unlike the
        // device's MediaStore, which keeps them on disk.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT, " +
                "_display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, " +
                "date_added INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, " +
                "is_music INTEGER DEFAULT 0, artist TEXT, album TEXT, album_id INTEGER, composer TEXT, " +
                "year INTEGER, width INTEGER, height INTEGER)"
        )
        return true
    }

    /** MediaStore's media_type of the collection the uri names (audio 2, video 3), null for files. */
    private fun mediaType(uri: Uri): Int? = when (uri.pathSegments.getOrNull(1)) {
        "audio" -> MEDIA_TYPE_AUDIO
        "video" -> MEDIA_TYPE_VIDEO
        else -> null
    }

    /** The uri's own restriction (collection and row id) joined to the caller's selection. */
    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
        val clauses = mutableListOf<String>()
        val values = mutableListOf<String>()
        mediaType(uri)?.let { clauses += "media_type = ?"; values += it.toString() }
        uri.lastPathSegment?.toLongOrNull()?.let { clauses += "_id = ?"; values += it.toString() }
        if (!selection.isNullOrBlank()) {
            clauses += "($selection)"
            args?.let { values += it }
        }
        return (if (clauses.isEmpty()) null else clauses.joinToString(" AND ")) to values.toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (sql, args) = where(uri, selection, selectionArgs)
        return db.query("files", projection, sql, args, null, null, sortOrder)
    }

    /** Fills the columns the device derives from the file: name, title, folder, size, date. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        mediaType(uri)?.let { row.put("media_type", it) }
        // Only the name, folder and size come from the path. Unlike the device's MediaStore, the
        // file is not scanned for duration, width or height, and no observer is notified.
        row.getAsString("_data")?.let { File(it) }?.let { file ->
            val folder = file.parentFile
            if (!row.containsKey("_display_name")) row.put("_display_name", file.name)
            if (!row.containsKey("title")) row.put("title", file.nameWithoutExtension)
            if (!row.containsKey("bucket_id")) row.put("bucket_id", folder?.absolutePath?.lowercase()?.hashCode()?.toString())
            if (!row.containsKey("bucket_display_name")) row.put("bucket_display_name", folder?.name)
            if (!row.containsKey("_size")) row.put("_size", file.length())
        }
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000)
        val id = db.insert("files", null, row)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (sql, args) = where(uri, selection, selectionArgs)
        return db.delete("files", sql, args)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (sql, args) = where(uri, selection, selectionArgs)
        return db.update("files", values, sql, args)
    }

    /**
     * This stub gives null for every uri, where the device's MediaStore returns a MIME type.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        const val MEDIA_TYPE_AUDIO = 2
        const val MEDIA_TYPE_VIDEO = 3
    }
}

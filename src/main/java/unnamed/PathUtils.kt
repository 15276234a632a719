/*
 * Turns a content or file Uri into a filesystem path. A document Uri is split by provider
 * authority and resolved either to a direct path or to a content Uri, which getDataColumn queries
 * for its _data column. Any other Uri is handled by its scheme.
 */
package unnamed

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object PathUtils {
    /**
     * Filesystem path of a file, document or media content Uri: the storage path of an external
     * storage document, the _data column of a media or download row, or the path of a file Uri.
     * Null when the Uri gives no path.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            when (uri.authority) {
                "com.android.externalstorage.documents" -> {
                    // "primary:Movies/a.mp4" splits into primary and Movies/a.mp4 and gives the
                    // external storage root plus /Movies/a.mp4; limit 2 keeps later colons in the
                    // path, and other volumes return null.
                    val parts = docId.split(":", limit = 2)
                    if (parts.size == 2 && parts[0].equals("primary", ignoreCase = true)) {
                        return Environment.getExternalStorageDirectory().absolutePath + "/" + parts[1]
                    }
                    return null
                }

                "com.android.providers.downloads.documents" -> {
                    // A raw: id already holds the path after the prefix.
                    if (docId.startsWith("raw:")) {
                        return docId.substring("raw:".length)
                    }
                    // A non-numeric id cannot be appended to the downloads Uri, so it yields null.
                    val id = docId.toLongOrNull() ?: return null
                    val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id)
                    return getDataColumn(context, contentUri, null, null)
                }

                "com.android.providers.media.documents" -> {
                    val parts = docId.split(":", limit = 2)
                    if (parts.size != 2) return null
                    // The type prefix picks the media table, and the part after the colon is the
                    // row id matched against _id.
                    val contentUri = when (parts[0]) {
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        else -> return null
                    }
                    return getDataColumn(context, contentUri, "_id=?", arrayOf(parts[1]))
                }
            }
            // Document Uris from any other provider give null.
            return null
        }
        return when (uri.scheme?.lowercase()) {
            "content" -> getDataColumn(context, uri, null, null)
            "file" -> uri.path
            else -> null
        }
    }

    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        return try {
            // use closes the cursor even if reading throws; a null cursor passes through as null.
            context.contentResolver.query(uri, arrayOf("_data"), selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow("_data")) else null
            }
        } catch (e: Exception) {
            // Any query failure, such as a missing _data column, is logged and reported as null.
            e.printStackTrace()
            null
        }
    }
}

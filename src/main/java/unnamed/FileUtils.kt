/*
 * Classifies media paths by extension, deletes files, directory trees and MediaStore rows, locates
 * output, temp and cache folders, and formats sizes. Deletions report through a Boolean callback
 * or a DeleteResult code. clearTempFiles starts DeleteThreads that call the synchronized
 * deleteWithSize, which adds to the shared totalSize.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

object FileUtils {
  /**
   * Read once at first use of FileUtils; isMounted checks afresh on every call.
   */
  val isStorageMounted: Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
  /**
   * Endings are compared case-insensitively, so the uppercase entry matches lowercase names too.
   */
  val AUDIO_EXTENSIONS = arrayOf(
    "aac",
    "m4a",
    "AMR",
    "mp3",
    "wav"
  )
  val VIDEO_EXTENSIONS = arrayOf("mp4", "m4v", "mov")
  var totalSize: Long = 0

  /**
   * Needs a matching ending and an existing file, while isVideoFile checks the name only.
   */
  fun isAudioFile(audio: String): Boolean {
    for(exten in AUDIO_EXTENSIONS) {
      if(audio.endsWith(exten, true) && (File(audio).exists())) {
        return true
      }
    }
    return false
  }

  fun isVideoFile(video: String): Boolean {
    for(exten in VIDEO_EXTENSIONS) {
      if(video.endsWith(exten, true)) {
        return true
      }
    }
    return false
  }

  /**
   * Calls back true after a full delete and false on an exception; when deleteRecursively returns
   * false the callback is not called.
   */
  fun clearCache(
    file: File?,
    callback: (Boolean) -> Unit
  ) {
    try {
      val cleaned = deleteRecursively(file)
      if(cleaned) {
        AppLogger.debug("TAG", "CACHE--> CLEARED")
        callback.invoke(true)
      }
    } catch(e: Exception) {
      callback.invoke(false)
      e.printStackTrace()
    }
  }

  /**
   * False for null, for a path that is neither file nor directory, such as a missing one, and for
   * an unlistable directory.
   */
  fun deleteRecursively(dir: File?): Boolean {
    return when {
      dir == null -> {
        false
      }
      dir.isDirectory -> {
        val children = dir.list()
        if(children != null) {
          // Stops at the first failing child, leaving the rest in place; the directory itself is
          // deleted only once empty, as File.delete requires.
          for(i in children.indices) {
            val success = deleteRecursively(File(dir, children[i]))
            if(!success) {
              return false
            }
          }
          dir.delete()
        } else {
          false
        }
      }
      dir.isFile -> dir.delete()
      else -> {
        false
      }
    }
  }

  // Deletes the file or directory tree, adding the removed sizes to totalSize.
  @Synchronized
  fun deleteWithSize(f: File?): Boolean {
    if(f == null) return false
    return if(f.exists()) {
      // Children go first and their results are ignored; only the directory's own delete decides
      // the return value.
      if(f.isDirectory) {
        val files = f.listFiles()
        if(files != null && files.isNotEmpty()) {
          for(m in files) {
            deleteWithSize(m)
          }
        }
        totalSize += f.length()
        f.delete()
      } else {
        totalSize += f.length()
        f.delete()
      }
    } else false
  }

  /**
   * Picks a collection URI and DATA column by extension, deletes the file, then the row; one
   * deleted row means SUCCESS, any other count or a null resolver FAILURE.
   */
  fun deleteFromMediaStore(
    context: Context,
    file: File?,
    onResult: ((DeleteResult, Exception?) -> Unit)?
  ) {
    try {
      if(file == null) {
        onResult?.invoke(DeleteResult.NULL, null)
        return
      }
      if(!file.exists()) {
        onResult?.invoke(DeleteResult.NOT_EXISTS, null)
        return
      }
      var contentUri: Uri? = null
      var column: String? = null
      if(isVideoFile(file.absolutePath)) {
        contentUri =
          AudioUriProvider.getUri()
        column =
          MediaStore.Audio.Media.DATA
      } else if(isAudioFile(file.absolutePath)) {
        contentUri =
          VideoUriProvider.getUri()
        column =
          MediaStore.Video.Media.DATA
      }
      AppLogger.info("MEDIA_STORE_DATA", file.absolutePath.toString())

      // If neither extension check matched, contentUri stays null and onResult is never called.
      if(contentUri != null) {
        file.delete()
        val rows = context.contentResolver
          ?.delete(
            contentUri,
            column + " = ?",
            arrayOf(file.absolutePath)
          )
        AppLogger.info("MEDIA_STORE_DATA", rows.toString())
        if(rows == 1) {
          onResult?.invoke(
            DeleteResult.SUCCESS,
            null
          )
          return
        }
        onResult?.invoke(DeleteResult.FAILURE, null)
        return
      }
    } catch(ex: Exception) {
      ex.printStackTrace()
      onResult?.invoke(DeleteResult.EXCEPTION, ex)
    }
  }

  /**
   * Clears the way for a new output file: removes an existing file and its MediaStore row, matched
   * by path in the files collection, so a name without a known extension is handled too. Unlike
   * deleteFromMediaStore, it always calls back.
   */
  fun prepareOutputFile(
    context: Context,
    file: File,
    onResult: (DeleteResult, Exception?) -> Unit
  ) {
    if(!file.exists()) {
      onResult(DeleteResult.NOT_EXISTS, null)
      return
    }
    try {
      file.delete()
      val rows = context.contentResolver.delete(
        MediaStore.Files.getContentUri("external"),
        MediaStore.MediaColumns.DATA + " = ?",
        arrayOf(file.absolutePath)
      )
      AppLogger.info("MEDIA_STORE_DATA", rows.toString())
      onResult(if(rows == 1) DeleteResult.SUCCESS else DeleteResult.FAILURE, null)
    } catch(ex: Exception) {
      ex.printStackTrace()
      onResult(DeleteResult.EXCEPTION, ex)
    }
  }

  /**
   * One thread per top-level temp entry; as deleteWithSize is synchronized on FileUtils, they
   * delete one at a time.
   */
  fun clearTempFiles() {
    val process = getTempDir()
      .listFiles()!!
    for(file in process) {
      DeleteThread(file).start()
    }
  }

  /**
   * SUCCESS and FAILURE follow the deleted row count; only EXCEPTION comes with a non-null
   * exception.
   */
  enum class DeleteResult {
    NULL,
    NOT_EXISTS,
    SUCCESS,
    FAILURE,
    EXCEPTION
  }

  internal class DeleteThread(private val file: File) : Thread() {
    override fun run() {
      deleteWithSize(file)
    }
  }

  /**
   * Movies/SongToVideo under the external storage root, rebuilt as a new File on each access.
   */
  private val outputDir @JvmName("outputDirNow") get() = File(
    Environment.getExternalStorageDirectory(),
    File(Environment.DIRECTORY_MOVIES, "SongToVideo").path
  )

  fun getOutputDir(): File {
    if(isStorageMounted && !outputDir.exists()) {
      outputDir.mkdirs()
    }
    return outputDir
  }

  fun getOutputDirPath(): String {
    val dir = getOutputDir()
    if(!dir.exists()) {
      dir.mkdirs()
    }
    return dir.absolutePath
  }

  /**
   * Cuts at the last dot, so "clip.mp4" becomes "clip"; a leading dot, as in ".nomedia", is kept.
   */
  fun removeExtension(filePath: String): String {
    val lastDot = filePath.lastIndexOf(".")
    return if(lastDot > 0) filePath.substring(0, lastDot) else filePath
  }


  /**
   * "clip.mp4" gives "mp4"; with no dot past index 0 the whole path is returned.
   */
  fun getExtension(filePath: String): String {
    val lastDot = filePath.lastIndexOf(".")
    return if(lastDot > 0) filePath.substring(
      lastDot + 1,
      filePath.length
    ) else filePath
  }

  /**
   * Hands the text from the last dot on to MimeTypeMap; an unknown extension yields null.
   */
  fun getMimeType(url: String): String? {
    val extension = url.substring(url.lastIndexOf("."))
    val extensionKey = MimeTypeMap.getFileExtensionFromUrl(extension)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionKey)
  }

  fun getTempDir(): File {
    val dir = File(
      AppHolder.context()
        .externalCacheDir,
      ".temp"
    )
    if(!dir.exists()) dir.mkdirs()
    return dir
  }

  fun isMounted(): Boolean {
    return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
  }

  fun isNotNull(o: Any?): Boolean {
    return o != null
  }

  /**
   * Writes the decoded resource to cache/watermark.png, replacing older content; PNG is lossless,
   * so quality 100 changes nothing.
   */
  fun saveWatermarkToCache(
    context: Context?,
    resource: Int
  ) {
    val image = BitmapFactory.decodeResource(context!!.resources, resource)
    val outputDir = context.cacheDir
    val watermarkFile = File(outputDir.absolutePath, "watermark.png")
    if(!watermarkFile.exists()) {
      watermarkFile.createNewFile()
    }
    try {
      val outputStream = FileOutputStream(watermarkFile)
      image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
      outputStream.flush()
      outputStream.close()
    } catch(e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * The authority must match a FileProvider the app declares and the file must be in its paths, or
   * getUriForFile throws.
   */
  fun getFileUri(
    context: Context?,
    file: File?
  ): Uri {
    val authority = context!!.packageName + ".provider"
    return FileProvider.getUriForFile(context, authority, file!!)
  }

  /**
   * 1536 gives log base 1024 ≈ 1.06, so group 1 and "1.5 KB"; sizes of zero or below give "0".
   */
  fun formatFileSize(size: Long): String {
    if(size <= 0) return "0"
    val units =
      arrayOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.##").format(
      size / 1024.0.pow(digitGroups)
    ) + " " + units[digitGroups]
  }
}

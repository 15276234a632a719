/*
 * Gives the path of the cached watermark PNG in the app's cache directory; constructing the File
 * creates nothing on disk.
 */
package unnamed

import java.io.File

object StorageUtils {
    /**
     * The cached watermark image, <cacheDir>/watermark.png (written by
     * FileUtils.saveWatermarkToCache).
     */
    fun getCacheFile(): File = File(AppHolder.context().cacheDir, "watermark.png")
}

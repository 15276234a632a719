/*
 * Listener interface that the exporting side calls as an export moves through its stages.
 */
package unnamed

/**
 * Progress of an export, from the render service to the screen. onExportStarted comes first, then
 * onProgress (0..100) any number of times, then exactly one of onComplete and onError.
 */
interface ExportCallback {
    fun onExportStarted()

    fun onProgress(progress: Float)

    fun onComplete(outputPath: String)

    fun onError(errorMessage: String)
}

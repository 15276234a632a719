/*
 * Writes the part of the loaded sound between the editor's markers to a file named after the
 * title, then hands the result to the activity. onPreExecute releases the media player.
 * doInBackground sets the shared saving flag and tries an MP3 first, falling back to a WAV file
 * with the same title. onComplete passes the final path, the rounded duration and the end time to
 * saveSongFile. The frame range and fade length arrive precomputed from saveSongToFile.
 */
package com.garlevan.addsoundtovideo.ui.activity

import com.garlevan.add.music.to.video.R
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import unnamed.AppLogger
import unnamed.BackgroundTask
import unnamed.ContextColors

class SaveSongTask(
    private val activity: SongEditorActivity,
    private val duration: Int,
    private val endSeconds: Double,
    private val startFrame: Int,
    private val numFrames: Int,
    private val fadeFrames: Int
) :
        BackgroundTask() {

        /**
         * Path of the file last attempted; onComplete reports it, so after the WAV fallback it
         * ends in .wav.
         */
        private var outputName: String? = null

        override fun doInBackground() {
            SongEditorActivity.saving = true

            outputName = activity.buildOutputPath(activity.titleView.text.toString(), ".mp3")
            activity.outputFile = File(outputName.toString())
            var failedAsMp3: Boolean
            try {
                activity.soundFile?.writeFile(activity.outputFile, startFrame, numFrames, false, false, fadeFrames)
                AppLogger.info("OUTPUT_SONG_FILE", "writefile ${activity.outputFile?.absolutePath}")
                failedAsMp3 = false
            } catch (ex: Exception) {
                AppLogger.info("OUTPUT_SONG_FILE", "Exception ${ex.message}")
                // A failed MP3 write may leave a partial file, which is deleted before the WAV
                // attempt.
                if (activity.outputFile!!.exists()) {
                    activity.outputFile?.delete()
                }
                val writer = StringWriter()
                ex.printStackTrace(PrintWriter(writer))
                failedAsMp3 = true
            }

            // Falls back to a WAV file when the MP3 could not be written.
            if (failedAsMp3) {
                outputName = activity.buildOutputPath(
                    activity.titleView.text.toString(),
                    ".wav"
                )
                activity.outputFile = File(outputName.toString())
                try {
                    activity.soundFile?.writeWavFile(activity.outputFile, startFrame, numFrames, false, false, fadeFrames)
                } catch (ex: Exception) {
                    // UI changes are posted to the main-thread handler: the apply button is
                    // re-enabled, and the error dialog is shown only when the exception has a
                    // localized message.
                    SongEditorActivity.uiHandler.post {
                        activity.applyButton.hideProgress()
                        activity.applyButton.setEnableButton(true)
                        activity.applyButton.setText(activity.applyButton.getText())
                    }
                    if (activity.outputFile!!.exists()) {
                        activity.outputFile?.delete()
                    }
                    SongEditorActivity.uiHandler.post {
                        val localizedMessage: String? = ex.localizedMessage
                        if (localizedMessage != null) {
                            activity.showErrorDialog(
                                ex,
                                ContextColors.getString(activity.self, R.string.write_error_label),
                                localizedMessage
                            )
                        }
                    }
                }
            }
        }

        override fun onError(exception: Exception) {}

        override fun onProgress(progress: Int) {}

        /**
         * Playback is stopped before any writing starts.
         */
        override fun onPreExecute() {
            activity.releaseMediaPlayer()
        }

        override fun onComplete() {
            AppLogger.info("OUTPUT_SONG_FILE", "onFinish $outputName")
            activity.saveSongFile(activity.titleView.text.toString(), outputName, duration, endSeconds)
        }
    }

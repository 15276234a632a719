/*
 * Fills a horizontal thumbnail strip for one video. setVideo() and onSizeChanged() both call
 * loadFrames(), which needs the Uri and a non-zero size, so whichever comes last starts the real
 * load. A worker thread opens the video with MediaMetadataRetriever, grabs evenly spaced frames,
 * crops each to a square of the view's height and posts it to the main thread. There it is
 * appended to frames and drawn by onDraw(). loadId ties each posted frame to the load that made
 * it, so a newer setVideo() or resize discards older work.
 */
package com.garlevan.addsoundtovideo.trimmer.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/**
 * A strip of frames taken from the video at even intervals, drawn left to right across the
 * view's width. Each frame is a square as tall as the view, so a 1000 x 100 view shows 10 frames.
 */
class TimeLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Posts finished thumbnails back to the main thread; frames is only read and changed there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val framePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val frames = ArrayList<Bitmap>()
    private var videoUri: Uri? = null

    /**
     * Increased on every new load, so frames of an older load are dropped.
     */
    @Volatile
    private var loadId = 0

    fun setVideo(uri: Uri?) {
        videoUri = uri
        loadFrames()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            loadFrames()
        }
    }

    /**
     * Runs once both the video and the size are known. The frames are read on a worker thread
     * and added one by one on the main thread.
     */
    private fun loadFrames() {
        // Bumping first makes every earlier worker stale, along with every frame it has already
        // posted, even when this call returns early below.
        val id = ++loadId
        frames.clear()
        invalidate()
        val uri = videoUri ?: return
        val viewWidth = width
        // Each thumbnail is a square whose side is the view's height.
        val frameSize = height
        if (viewWidth <= 0 || frameSize <= 0) {
            return
        }
        val appContext = context.applicationContext
        Thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(appContext, uri)
                // The metadata value is in milliseconds while getFrameAtTime() takes microseconds,
                // hence times 1000; a missing or unparsable value gives 0, and then every frame is
                // taken at the start.
                val durationUs = (retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000L
                // Rounds up so the last, partly visible square is still filled: width 1050 and
                // height 100 give (1050 + 99) / 100 = 11 frames.
                val count = (viewWidth + frameSize - 1) / frameSize
                for (i in 0 until count) {
                    if (id != loadId) {
                        break
                    }
                    // Frame i is read at i/count of the length: a 10 s video with count 10 gives
                    // 0, 1 000 000, ..., 9 000 000 us. OPTION_CLOSEST_SYNC takes the nearest sync
                    // frame, and a null frame is skipped, leaving the strip one square short.
                    val frame = retriever.getFrameAtTime(
                        durationUs * i / count,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                    ) ?: continue
                    val thumb = cropToSquare(frame, frameSize)
                    // Posts run in order, so frames fill left to right; the id is checked again
                    // because a new load may have started after the post.
                    mainHandler.post {
                        if (id == loadId) {
                            frames.add(thumb)
                            invalidate()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    retriever.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Scales the centre square of the frame to size x size.
     */
    private fun cropToSquare(frame: Bitmap, size: Int): Bitmap {
        // A 1920 x 1080 frame gives side 1080, left 420 and top 0, so the middle 1080 x 1080 is
        // scaled into size x size.
        val side = Math.min(frame.width, frame.height)
        val left = (frame.width - side) / 2
        val top = (frame.height - side) / 2
        val thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(thumb).drawBitmap(
            frame,
            Rect(left, top, left + side, top + side),
            Rect(0, 0, size, size),
            framePaint
        )
        // The full frame is not kept after cropping; only the thumbnail lives on.
        frame.recycle()
        return thumb
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var x = 0f
        for (frame in frames) {
            canvas.drawBitmap(frame, x, 0f, framePaint)
            // Every thumbnail is frameSize wide, so each one starts where the previous one ended.
            x += frame.width
        }
    }
}

package com.garlevan.addsoundtovideo.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Render service started with the "ACTION_BEGIN_EXPORT" intent. This declaration does no
 * rendering yet: it stops at once.
 */
class SongToVideoService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile
        private var running = false

        /**
         * True while an export runs.
         */
        fun isRunning(): Boolean = running
    }
}

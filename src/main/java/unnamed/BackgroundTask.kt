/*
 * Runs every subclass's work on one shared, unbounded pool of daemon threads and hands results
 * back through a main-thread Handler. That handler runs posts in the order they were made, so
 * progress published during doInBackground() always reaches onProgress() before onComplete() or
 * onError().
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One-shot task: onPreExecute() runs on the caller's thread, doInBackground() on a worker thread,
 * and onProgress(), onError() and onComplete() on the main thread.
 */
abstract class BackgroundTask {
    private val resultHandler = Handler(Looper.getMainLooper())

    fun start() {
        // Runs before the work is queued; nothing stops start() being called twice, which runs
        // doInBackground() twice.
        onPreExecute()
        taskExecutor.execute {
            try {
                doInBackground()
                // Only reached when doInBackground() returns normally; a thrown Exception goes to
                // onError() instead.
                resultHandler.post { onComplete() }
            } catch (e: Exception) {
                resultHandler.post { onError(e) }
            }
        }
    }

    abstract fun doInBackground()

    open fun onPreExecute() {}

    open fun onProgress(progress: Int) {}

    open fun onError(e: Exception) {}

    open fun onComplete() {}

    /**
     * Hands the value to onProgress() on the main thread.
     */
    protected fun publishProgress(value: Int) {
        resultHandler.post { onProgress(value) }
    }

    private companion object {
        /**
         * A cached pool reuses idle threads and creates new ones without a limit; daemon threads
         * don't keep the JVM alive.
         */
        val taskExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "BackgroundTask").apply { isDaemon = true }
        }
    }
}

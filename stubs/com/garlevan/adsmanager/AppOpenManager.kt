// Stand-in for the ads-manager library's app-open ad: it serves no ad. The listener hears
// onAdFailed once, posted on the main looper after construction; show reports "no fill".
package com.garlevan.adsmanager

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import unnamed.AppOpenAdCallbackBase
import unnamed.CallbackAdapter

class AppOpenManager(application: Application, listener: AppOpenAdCallbackBase? = null) {

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        if (listener != null) mainHandler.post { listener.onAdFailed(NO_FILL) }
    }

    fun show(activity: Activity, callback: CallbackAdapter) {
        mainHandler.post { callback.onMessage(NO_FILL) }
    }

    private companion object {
        const val NO_FILL = "no fill"
    }
}

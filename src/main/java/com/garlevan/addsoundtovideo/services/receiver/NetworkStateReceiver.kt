/*
 * Watches for network connectivity broadcasts and passes each one, with the stored context, to a
 * single NetworkChangeListener. The caller builds the receiver with a Context, then calls
 * registerListener, which saves the listener and registers for CONNECTIVITY_ACTION. unregister
 * detaches the receiver again. The context is held only through a WeakReference.
 */
package com.garlevan.addsoundtovideo.services.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import unnamed.AppLogger
import unnamed.NetworkChangeListener
import java.lang.ref.WeakReference

/**
 * Waiting for Connection to the Network reestablished
 * */

class NetworkStateReceiver: BroadcastReceiver {

	/**
	 * Set only by the Context constructor; after the empty constructor it stays uninitialized, and
	 * notifyListener or registerListener would throw.
	 */
	lateinit var context: WeakReference<Context>

	var listener: NetworkChangeListener? = null

	constructor() {
	}

	constructor(context:Context) {
		this.context = WeakReference(context)

		notifyListener(null)
	}

	/*
	* Notify listener if added
	* */
	fun notifyListener(intent:Intent?) {
		// If the context has been collected, the listener receives null in its place.
		listener?.onConnectivityChanged(this.context.get(), intent)
	}

	fun registerListener(listener: NetworkChangeListener) {
		this.listener = listener

		this.context.get()?.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
	}

	/**
	 * Unregister Receiver
	 * */
	fun unregister() {
		try {
			// If the context is gone or the receiver was never registered, the exception is caught
			// and only printed.
			context.get()!!.unregisterReceiver(this)

		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onReceive(context: Context?, intent: Intent?) {
		AppLogger.log("NETWORK_RECEIVER",
			   "onReceive() intent(" +intent.toString() +") action(" +intent!!.action +")")

		notifyListener(intent)
	}
}

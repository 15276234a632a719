package com.garlevan.addsoundtovideo.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import unnamed.AppPreferences
import unnamed.AppLogger
import unnamed.MapUtils
import unnamed.NotificationHelper
import unnamed.PushData

class MyFirebaseMessagingService: FirebaseMessagingService() {

	companion object {
		private val TAG = MyFirebaseMessagingService::class.java.simpleName
	}

	/**
	 * Data and notification payloads are handled independently, so a message carrying both
	 * produces both effects. With push disabled, only the sender is logged.
	 */
	override fun onMessageReceived(remoteMessage: RemoteMessage) {

		AppLogger.log("onMessageReceived", "From: " + remoteMessage.from)

		// Check if message contains a data payload.
		if (AppPreferences.getInstance().isPushNotificationEnabled()) {
			val hasData = remoteMessage.data.isNotEmpty()
			if (hasData) {

				val data = remoteMessage.data

				// title and body are cast to non-null String and throw if absent; imageUrl and
				// packageName may be missing.
				val pushData:PushData = PushData(
					MapUtils.get(data, "title") as String,
					MapUtils.get(data, "body") as String,
					MapUtils.get(data, "imageUrl") as String?,
					MapUtils.get(data, "packageName") as String?)

				NotificationHelper(this).setPushData(pushData)

				AppLogger.log(TAG, "Message Notification Data: $hasData")
			}

			// Check if message contains a notification payload.
			remoteMessage.notification?.let {
				AppLogger.log(TAG, "Message Notification Body: " +it.body)

				// toString() on a missing title or body yields the text "null".
				val title = it.title.toString()
				val body = it.body.toString()

				NotificationHelper(this).showTextNotification(title, body)
			}
		}
	}

	override fun onNewToken(token:String) {
		AppLogger.log(TAG, "Refreshed token: $token")

		// If you want to send messages to this application instance or
		// manage this apps subscriptions on the server side, send the
		// FCM registration token to your app server.
		logFcmToken(token)
	}

	fun logFcmToken(fcmToken:String) {
		AppLogger.log(TAG, "FCM_TOKEN: $fcmToken")
	}
}

/*
 * Receives Firebase Cloud Messaging messages, logs sender and recipient, and passes each
 * data-payload value to LocalPushHelper.showNotification with an empty title, so the app name is
 * shown instead.
 */
package io.cymeria.hd.Notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("lwp-fcmmessaging", "From: " + remoteMessage.getFrom());
		Log.d("lwp-fcmmessaging", "To: " + remoteMessage.getTo());

		// Each data payload value is shown as a notification.
		Map<String, String> map = remoteMessage.getData();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Log.d("lwp-fcmmessaging", String.format("%s => %s", entry.getKey(), entry.getValue()));
			// Every entry uses id 99999 with the same tag, so each one replaces the previous
			// notification.
			int notifyId = 99999;
			LocalPushHelper.showNotification(this, "", entry.getValue(), notifyId);
		}
	}
}

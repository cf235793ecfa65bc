package io.cymeria.hd.Notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

	@Override
	public void a(com.google.firebase.messaging.b_2 remoteMessage) {
		Log.d("lwp-fcmmessaging", "From: " + remoteMessage.a());
		Log.d("lwp-fcmmessaging", "To: " + remoteMessage.b());

		// Each data payload value is shown as a notification.
		Map<String, String> map = remoteMessage.c();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Log.d("lwp-fcmmessaging", String.format("%s => %s", entry.getKey(), entry.getValue()));
			// Every entry uses this id, so each one replaces the previous notification and only
			// the last value stays shown.
			int notifyId = 99999;
			LocalPushHelper.showNotification(this, "", entry.getValue(), notifyId);
		}
	}
}

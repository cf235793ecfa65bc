/*
 * Caches the latest Firebase instance ID token in a static field and starts the messaging service.
 */
package io.cymeria.hd.Notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class TokenHolder {
	/**
	 * Empty until updateToken gets a non-null token; a later null result keeps the previous value.
	 */
	private static String token = "";

	public static void refreshToken() {
		updateToken();
	}

	public static void updateToken() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		if (refreshedToken != null) {
			token = refreshedToken;
		}
		// the token itself is not written to the log
		Log.d("lwp-fcm", "fcm-token: " + (refreshedToken != null ? "set" : "null"));
	}

	public static String getToken() {
		return token;
	}

	/**
	 * Starts the FCM messaging service.
	 */
	public static void startMessagingService(Context context) {
		context.startService(new Intent(context, FCMMessagingService.class));
	}

}

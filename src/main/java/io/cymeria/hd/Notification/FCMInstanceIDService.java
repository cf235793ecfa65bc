package io.cymeria.hd.Notification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService extends FirebaseInstanceIdService {
	public static String TAG = "lwp-fcm";

	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		// the token itself is not written to the log
		Log.d(TAG, "Refreshed token: " + (refreshedToken != null ? "set" : "null"));

		// TokenHolder reads the value again itself. refreshedToken is used only for the log line.
		TokenHolder.updateToken();
	}
}

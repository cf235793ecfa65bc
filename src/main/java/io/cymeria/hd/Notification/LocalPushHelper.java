/*
 * Schedules and shows status-bar notifications. queueNotification stores each pending one as a
 * JSON string under its channel number in the lwp_app_local_push preferences, and
 * flushDueNotifications, run each minute by NotificationService's receiver, shows entries whose
 * time has come and deletes them. showNotification builds a notification that opens
 * SplashActivity, but returns without showing anything while any activity is flagged foreground
 * through markActivityForeground in the lwp_app_activity_status preferences. clearNotifications
 * empties the queue and cancels shown notifications.
 */
package io.cymeria.hd.Notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import io.cymeria.app.R;
import io.cymeria.app.SplashActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushHelper {

	public static void flushDueNotifications(Context context) {
		SharedPreferences sp = context.getSharedPreferences("lwp_app_local_push", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Map<String, ?> all = null;
		try {
			all = sp.getAll();
			if (all.isEmpty()) {
				return;
			}
		} catch (NullPointerException e) {
			return;
		}

		Log.i("lwp-notification", "notify count: " + all.size());
		long now = System.currentTimeMillis();
		Log.i("lwp-notification", "timestamp: " + now);
		for (String key : all.keySet()) {
			// Values are expected to be JSON strings written by queueNotification; an entry that
			// fails to parse is skipped and left in storage.
			String jsonString = (String) all.get(key);
			JSONObject notification = null;
			try {
				notification = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			// A missing time leaves 0, which makes delta far negative so the entry is deleted
			// below.
			long time = 0;
			try {
				time = notification.getLong("time");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final long period = 60000;
			// delta lies in [0, 60000] when the entry fell due within the last minute. With now =
			// 1000000: time 970000 gives 30000 and is shown; time 880000 gives -60000 and is
			// deleted unshown; time 1030000 gives 90000 and waits for a later tick.
			long delta = time + period - now;
			if (delta < 0) {
				// clear long overdue messages
				editor.remove(key);
			} else if (delta <= period) {
				try {
					// final title, final text, chl
					LocalPushHelper.showNotification(context, notification.getString("title"), notification.getString("msg"), notification.getInt("chl"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Removed even when its fields failed to read, so a bad entry is not retried.
				editor.remove(key);
			}
		}
		// All removals are written together after the loop.
		editor.commit();
	}

	public static void clearNotifications(Context context) {
		SharedPreferences sp = context.getSharedPreferences("lwp_app_local_push", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	public static void showNotification(Context context, String finalTitle, String finalMessage, int id) {
		if (isActivityInForeground(context)) {
			// ignore notification now!~
			Log.i("lwp-notification", "notification ignored, activity in foreground!~");
			return;
		}
		Log.i("lwp-notification", "show notification: " + finalMessage);
		Intent intent = new Intent();
		intent.setClass(context, SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification.Builder builder = new Notification.Builder(context)
			.setContentTitle(finalTitle.isEmpty() ? context.getResources().getString(R.string.app_name) : finalTitle)
			.setContentText(finalMessage)
			.setContentIntent(pendingIntent);

		boolean useWhite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		if (useWhite)
			builder.setSmallIcon(R.drawable.ic_notification_white);
		else
			builder.setSmallIcon(R.drawable.icon);
		Notification notification = builder.build();

		notification.tickerText = finalMessage;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.when = System.currentTimeMillis();
		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with the same empty tag and id replaces an earlier notification carrying that
		// id.
		nm.notify("", id, notification);
	}

	public static void queueNotification(Context context, String title, String message, int channel, int delayMS) {
		SharedPreferences sp = context.getSharedPreferences("lwp_app_local_push", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		try {
			// A null title becomes the app name; an empty message throws here and the catch below
			// returns without storing anything.
			if (title == null) {
				title = context.getString(R.string.app_name);
			}
			if (message == null || message.isEmpty()) {
				throw new Exception("what msg do you need to push!?");
			}
			JSONObject notification = new JSONObject();
			notification.put("title", title);
			notification.put("msg", message);
			notification.put("chl", channel);
			notification.put("time", System.currentTimeMillis() + delayMS);
			// Keyed by channel, so queueing on a channel that already has a pending entry
			// overwrites it. time is now plus delayMS, e.g. 300000 makes it due five minutes later
			// and shown on the first tick after that.
			String key = String.valueOf(channel);
			editor.putString(key, notification.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("lwp-notification", "queue notification failed!~");
			return;
		} catch (Exception e) {
			return;
		}
		editor.commit();
	}

	public static void markActivityForeground(Activity activity) {
		SharedPreferences activityStatus = activity.getSharedPreferences("lwp_app_activity_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = activityStatus.edit();
		// Keyed by the activity's canonical class name, so each activity keeps its own flag.
		editor.putBoolean(activity.getClass().getCanonicalName(), true);
		editor.commit();
	}

	public static void markActivityBackground(Activity activity) {
		SharedPreferences activityStatus = activity.getSharedPreferences("lwp_app_activity_status", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = activityStatus.edit();
		editor.putBoolean(activity.getClass().getCanonicalName(), false);
		editor.commit();
	}

	public static boolean isActivityInForeground(Context context) {
		SharedPreferences activityStatus = context.getSharedPreferences("lwp_app_activity_status", Context.MODE_PRIVATE);
		Map<String, ?> all = activityStatus.getAll();
		boolean status = false;
		// Returns true as soon as any stored flag is true; non-Boolean values are ignored and an
		// empty store gives false.
		for (Map.Entry<String, ?> item : all.entrySet()) {
			Object value = item.getValue();
			if (value instanceof Boolean) {
				status = (Boolean) value;
				if (status) {
					break;
				}
			}
		}
		return status;
	}

}

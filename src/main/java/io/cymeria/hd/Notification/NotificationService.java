/*
 * Background service that shows due local pushes while it runs: onCreate registers
 * TimeTickReceiver for the system's once-a-minute ACTION_TIME_TICK broadcast and onDestroy
 * unregisters it. start subscribes to the Firebase topic for the current language and starts the
 * service, and each onStartCommand also starts FCMMessagingService through TokenHolder.
 */
package io.cymeria.hd.Notification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import io.cymeria.app.AppUtils;

public class NotificationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		logMessage("NotificationService Bind!~");
		return binder;
	}

	/**
	 * Created in the constructor so the same instance is registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private TimeTickReceiver timeTickReceiver = null;
	public LocalBinder binder = null;

	public NotificationService() {
		timeTickReceiver = new TimeTickReceiver();
	}

	/**
	 * Has no members; binding only hands back this object.
	 */
	public class LocalBinder extends Binder {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new LocalBinder();
		logMessage("NotificationService Created!~");
		registerTimeTickReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TokenHolder.startMessagingService(getApplicationContext());
		logMessage("NotificationService Start!~");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		logMessage("NotificationService Destroy!~");
		unregisterReceiver(timeTickReceiver);
		super.onDestroy();
	}

	/**
	 * ACTION_TIME_TICK reaches only receivers registered at runtime, so ticks stop once the
	 * service is destroyed.
	 */
	private void registerTimeTickReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(timeTickReceiver, filter);
	}

	public static void start(Context context) {
		// %% yields a literal percent sign, e.g. language en gives the topic all%en.
		FirebaseMessaging.getInstance().subscribeToTopic(String.format("all%%%s", AppUtils.language));
		context.startService(new Intent(context, NotificationService.class));
	}

	/**
	 * format is applied to args first and the result is wrapped with a [service] prefix.
	 */
	public static void logMessage(String format, Object... args) {
		Log.d("lwp-notification", String.format("[service] %s", String.format(format, args)));
	}

	/**
	 * Runs on every ACTION_TIME_TICK (once a minute) and shows the local pushes that are due.
	 */
	public static class TimeTickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalPushHelper.flushDueNotifications(context);
		}
	}

}

/*
 * Tests for local push notifications queued in the "lwp_app_local_push" preferences, the
 * NotificationService that shows them on each minute tick, and the FCM services. tick() broadcasts
 * ACTION_TIME_TICK and drains the main looper, so the receiver registered when NotificationService
 * is created handles it at once. For that reason each test creates the service before it ticks.
 * queued() lists the pending entries by their notification id, and posted notifications are read
 * back from the shadow manager by tag "" and id.
 */
package io.cymeria.hd.Notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.cymeria.app.SplashActivity;
import io.cymeria.app.WallpaperSetTipActivity;
import io.cymeria.hd.net.ApiClient;

import io.cymeria.app.TestHost;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends TestHost {
    private Application app;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow exposes the notifications the app posted, which can then be looked up by tag
        // and id.
        nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The minute tick as the system sends it to the receiver the service registered. */
    private void tick() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> queued() {
        return app.getSharedPreferences("lwp_app_local_push", 0).getAll().keySet();
    }

    @Test
    public void serviceTickShowsQueuedPushAndFcmMessage() throws Exception {
        // A NotificationService start is expected to be recorded already before the test body
        // runs.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and start id 1; handling it starts FCMMessagingService in
        // turn.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        assertEquals(FCMMessagingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        LocalPushHelper.queueNotification(app, "New wallpapers", "Ten new videos today", 7, 0);
        // An empty text is not queued, so only id "7" is pending.
        LocalPushHelper.queueNotification(app, "Empty", "", 9, 0);
        assertEquals(Collections.singleton("7"), queued());
        tick();
        Notification push = nm.getNotification("", 7);
        assertEquals("New wallpapers", shadowOf(push).getContentTitle());
        assertEquals("Ten new videos today", shadowOf(push).getContentText());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
        // A notification that has been shown is removed from the queue.
        assertTrue(queued().isEmpty());

        // a message from FCM shows its data
        Intent message = new Intent(app, FCMMessagingService.class)
                .putExtra("from", "server").putExtra("to", "all").putExtra("body", "A new category is out");
        Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 2);
        // The FCM message is shown under id 99999 with the "body" extra as its text.
        assertEquals("A new category is out", shadowOf(nm.getNotification("", 99999)).getContentText());

        // a token refresh that reads none keeps the token every request header carries
        Field token = TokenHolder.class.getDeclaredField("token");
        token.setAccessible(true);
        token.set(null, "token-1");
        Robolectric.buildService(FCMInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals("token-1", ApiClient.buildHeader().getString("fcm-token"));
        token.set(null, "");

        // 600000 ms is ten minutes ahead, so this entry is still queued when clearNotifications
        // removes both the posted notifications and the queue.
        LocalPushHelper.queueNotification(app, null, "later", 8, 600000);
        LocalPushHelper.clearNotifications(app);
        assertEquals(0, nm.size());
        assertTrue(queued().isEmpty());
    }

    @Test
    public void tickShowsDuePushKeepsLaterOneDropsOverdueOne() throws Exception {
        Robolectric.buildService(NotificationService.class).create();
        LocalPushHelper.queueNotification(app, null, "due now", 1, 0);
        // Two minutes ahead, so it stays queued after this tick.
        LocalPushHelper.queueNotification(app, "t", "in two minutes", 2, 120000);
        // Ninety seconds overdue: it is dropped without being shown, which leaves one posted
        // notification and only "2" in the queue.
        LocalPushHelper.queueNotification(app, "t", "ninety seconds late", 3, -90000);
        tick();
        assertEquals(1, nm.size());
        assertEquals(app.getString(io.cymeria.app.R.string.app_name),
                shadowOf(nm.getNotification("", 1)).getContentTitle());
        assertEquals(Collections.singleton("2"), queued());
    }

    @Test
    public void pushDueWhileAnActivityIsInFrontIsNotShown() throws Exception {
        Robolectric.buildService(NotificationService.class).create();
        // setup resumes this activity, putting it in front while the tick arrives.
        ActivityController<WallpaperSetTipActivity> front =
                Robolectric.buildActivity(WallpaperSetTipActivity.class).setup();
        LocalPushHelper.queueNotification(app, "t", "while in front", 4, 0);
        tick();
        assertNull(nm.getNotification("", 4));

        // Pausing and stopping takes the activity out of front, so the next due push with the same
        // id 4 is shown.
        front.pause().stop();
        LocalPushHelper.queueNotification(app, "t", "after leaving", 4, 0);
        tick();
        assertEquals("after leaving", shadowOf(nm.getNotification("", 4)).getContentText());
    }
}

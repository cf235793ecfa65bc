package io.cymeria.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.UserPrefs;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.WallpaperServer;

/**
 * What the tests share: the stand-in server on the port the manifest's svr_host names, a wait
 * that runs the main looper while the app's network threads answer, and the way a user comes in.
 */
public abstract class TestHost {
    /** The manifest's hosts name 9527; a parallel run may pick another with -Dsvr.port. */
    public static final int PORT = Integer.getInteger("svr.port", 9527);
    private static WallpaperServer server;
    private static Application installedFor;

    /**
     * Every test starts as the app on a new install against the server, before it touches the
     * app: Prefs and UserPrefs then take the same SharedPreferences when their classes load.
     */
    @Before
    public void newInstallAgainstServer() throws Exception {
        startServer();
    }

    /**
     * Runs before each test (the Application has read its hosts by then) and again as the app
     * starts. Each test starts as a new install, its item lists and video cache empty as in a new
     * process; a second call in the same test (the app started again) keeps them.
     */
    public static synchronized void startServer() throws Exception {
        if (installedFor != RuntimeEnvironment.getApplication()) {
            newInstall();
            ItemManager.getInstance().clear();
            ItemManager.getInstance().getFavorites().clear();
            VideoCache.getInstance().clearCache();
        }
        installedFor = RuntimeEnvironment.getApplication();
        if (server == null) {
            try {
                server = WallpaperServer.start(PORT, null);
            } catch (BindException alreadyStarted) {
                // a server started by another test sandbox in this JVM is already answering
            }
        }
        if (PORT != 9527) {
            // the app runs on its manifest's hosts; only a parallel run moves them to its own port
            UrlConfig.localServerUrl = UrlConfig.localServerUrl.replace(":9527", ":" + PORT);
            UrlConfig.payUrl = UrlConfig.payUrl.replace(":9527", ":" + PORT);
            UrlConfig.cdnUrl = UrlConfig.cdnUrl.replace(":9527", ":" + PORT);
        }
    }

    /** The stand-in server this JVM started. */
    public static WallpaperServer server() {
        return server;
    }

    /**
     * Forgets the saved user, as a new install on another device would. Prefs and UserPrefs keep
     * the SharedPreferences of the first test's Application in a static field, which the host's
     * fresh Application per test does not clear.
     */
    public static void newInstall() throws Exception {
        for (Class<?> holder : new Class<?>[] {Prefs.class, UserPrefs.class}) {
            Field field = holder.getDeclaredField(holder == Prefs.class ? "preferences" : "prefs");
            field.setAccessible(true);
            ((SharedPreferences) field.get(null)).edit().clear().commit();
        }
    }

    /** What a user's pull on the list does once released. */
    public static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    public static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Starts the launcher as a user does (permissions granted), waits for the server's config and
     * returns the splash, whose next started activity is the home screen.
     */
    public static ActivityController<SplashActivity> splash() throws Exception {
        return splash(null);
    }

    /** The same, started from a link the user opened. */
    public static ActivityController<SplashActivity> splash(Uri link) throws Exception {
        startServer();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // an earlier screen's start is not the splash's
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils.permissions);
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                link != null ? new Intent(Intent.ACTION_VIEW, link) : null).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("home screen", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        return splash;
    }

    /** The splash's way in, then the home screen it opens. */
    public static ActivityController<MainActivity> home() throws Exception {
        Intent intent = shadowOf(splash().get()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}

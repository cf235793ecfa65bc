package io.cymeria.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.WallpaperServer;

/**
 * What the tests share: the stand-in server on the port the manifest's svr_host names, a wait
 * that runs the main looper while the app's network threads answer, and the way a user comes in.
 */
public final class TestHost {
    /** The manifest's svr_host names 9527; a parallel run may pick another with -Dsvr.port. */
    public static final int PORT = Integer.getInteger("svr.port", 9527);
    private static WallpaperServer server;

    private TestHost() {}

    /** Call from @Before: the Application has read svr_host by then. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            try {
                server = WallpaperServer.start(PORT, null);
            } catch (BindException alreadyStarted) {
                // a server started by another test sandbox in this JVM is already answering
            }
        }
        UrlConfig.localServerUrl = "http://127.0.0.1:" + PORT;
        UrlConfig.payUrl = "http://127.0.0.1:" + PORT;
        UrlConfig.cdnUrl = "http://127.0.0.1:" + PORT;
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
        startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils.permissions);
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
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

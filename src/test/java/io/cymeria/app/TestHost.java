package io.cymeria.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.util.concurrent.Callable;

import stubserver.WallpaperServer;

/**
 * What the tests share: the stand-in server on the port the manifest's svr_host names, and a wait
 * that runs the main looper while the app's network threads answer.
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
}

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
    public static final int PORT = 9527;
    private static WallpaperServer server;

    private TestHost() {}

    public static synchronized void startServer() throws Exception {
        if (server != null) return;
        try {
            server = WallpaperServer.start(PORT, null);
        } catch (BindException alreadyStarted) {
            // a server started by another test sandbox in this JVM is already answering
        }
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

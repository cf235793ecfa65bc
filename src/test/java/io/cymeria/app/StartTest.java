/*
 * Checks the splash screen: with the server answering, it finishes, starts MainActivity and leaves
 * the hottest list and categories filled and a positive userKey saved; with the server unreachable
 * it closes without starting anything. AppUtils' metadata getters must return the caller's default
 * for a name the manifest lacks.
 */
package io.cymeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.cymeria.hd.model.ItemManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestHost {
    @Test
    public void splashLoadsServerConfigAndOpensHome() throws Exception {
        ActivityController<SplashActivity> splash = TestHost.splash();
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertFalse(ItemManager.getInstance().getHottest().isEmpty());
        assertFalse(ItemManager.getInstance().getCategories().isEmpty());
        assertTrue(Prefs.getInt("userKey") > 0);
    }

    @Test
    public void splashClosesWhenTheConfigCannotBeLoaded() throws Exception {
        UrlConfig.localServerUrl = "http://127.0.0.1:1"; // the device is offline
        // Permissions are granted first, as TestHost.splash does, and 3 s of main looper time runs
        // the splash's delayed steps before the wait for it to close; nothing may have been
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils.permissions);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestHost.await("splash closed", splash::isFinishing);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void absentMetadataGivesTheCallersDefault() {
        assertEquals("none", AppUtils.getMetaDataString(RuntimeEnvironment.getApplication(), "no_such_name", "none"));
        assertEquals(7, AppUtils.getMetaDataInt(RuntimeEnvironment.getApplication(), "no_such_name", 7));
    }
}

package io.cymeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.cymeria.hd.model.ItemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestHost {
    @Test
    public void splashLoadsServerConfigAndOpensHome() throws Exception {
        ActivityController<SplashActivity> splash = TestHost.splash();
        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertFalse(ItemManager.getInstance().getRecent().isEmpty());
        assertFalse(ItemManager.getInstance().getCategories().isEmpty());
        assertTrue(Prefs.getInt2("userKey") > 0);
    }
}

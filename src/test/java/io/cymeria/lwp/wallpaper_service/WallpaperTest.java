/*
 * Drives the wallpaper flow under Robolectric, with three shadows that make the emulated host act
 * like a device: WallpaperManager reports a live wallpaper the test picks, starting a service
 * nothing resolves starts nothing, and stopping an unprepared player throws. Before each test,
 * host resets the static wallpaper and installs a media provider whose clips report their first
 * frame 1 ms in. It also installs a create listener that collects every MediaPlayer made, so a
 * test can inspect the engine's player. The first test follows Preview through the wallpaper
 * chooser to the tip screen and its ad panel. The second drives the wallpaper engine through
 * stored preference changes.
 */
package io.cymeria.lwp.wallpaper_service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;

import com.briviria.admgr.AdResId;

import io.cymeria.app.Preview;
import io.cymeria.app.R;
import io.cymeria.app.TestHost;
import io.cymeria.app.WallpaperSetTipActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Shadows listed here replace the framework classes for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WallpaperTest.Host.class, WallpaperTest.Device.class, WallpaperTest.Player.class})
public class WallpaperTest extends TestHost {
    /**
     * The host's live wallpaper, which a test sets: whether our VideoWallpaperService is the one
     * that WallpaperManager reports.
     */
    @Implements(WallpaperManager.class)
    public static class Host {
        /**
         * Static, so it stays set across tests in the same JVM; host() sets it back to null.
         */
        private static WallpaperInfo current;

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return current;
        }

        /** Our VideoWallpaperService as the host's live wallpaper, or none. */
        public static void setOurs(boolean ours) throws Exception {
            // The WallpaperInfo is built from the package manager's match for the service, read
            // with its meta-data. The service must therefore be declared with wallpaper meta-data,
            // or get(0) or the WallpaperInfo constructor throws.
            Context c = RuntimeEnvironment.getApplication();
            Intent i = new Intent().setComponent(new ComponentName(c, VideoWallpaperService.class));
            current = ours ? new WallpaperInfo(c, c.getPackageManager()
                    .queryIntentServices(i, PackageManager.GET_META_DATA).get(0)) : null;
        }
    }

    /** As on a device: starting a service that no installed package offers starts nothing. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Device extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            // resolveService returns null when no manifest entry matches, and then no service is
            // created; the default Robolectric context would start it anyway.
            return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) == null
                    ? null : super.startService(intent);
        }
    }

    /** As on a device: stop() on a player that has no source yet throws. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void _stop() {
            // Only IDLE is rejected; every other state goes to ShadowMediaPlayer's own checks.
            if (getState() == State.IDLE) throw new IllegalStateException("stop() in IDLE");
            super._stop();
        }
    }

    /** A fresh host (statics outlive a test): not our wallpaper; media plays, first frame at 1 ms. */
    public static void host(List<MediaPlayer> players) {
        Host.current = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A 10000 ms clip with no preparation delay, so prepare completes without waiting.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            // The rendering-start info fires 1 ms after playback starts, for code that waits for
            // the first frame.
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // Each MediaPlayer created after this point is appended in creation order, so
        // players.get(0) is the first player made.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        host(players);
    }

    @Test
    public void previewOpensTheChooserForOurServiceAndTipsOnceItIsSet() throws Exception {
        TestHost.splash(); // ads configured
        Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(preview, VideoWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        Host.setOurs(true); // the user applies it in the chooser
        shadowOf(preview).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent tip = shadowOf(preview).getNextStartedActivity();
        assertEquals(WallpaperSetTipActivity.class.getName(), tip.getComponent().getClassName());
        // Preview must set result code 1 before finishing once the chooser reports our service as
        // applied.
        assertEquals(1, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());

        WallpaperSetTipActivity t = Robolectric.buildActivity(WallpaperSetTipActivity.class, tip).setup().get();
        assertEquals(View.VISIBLE, t.findViewById(R.id.native_ad_panel).getVisibility());
        // Exactly one child: one native ad view was added to this panel.
        assertEquals(1, ((ViewGroup) t.findViewById(AdResId.native_ad_panel_admob_ne)).getChildCount());
        t.findViewById(R.id.btn_back).performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void enginePlaysStoredUriLoopingReloadsANewOneAndFollowsMute() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lwp_app_wallpaper", 0);
        prefs.edit().putString("uri", "file:///data/v/w01").commit();
        // Creates the service and calls onCreateEngine directly; no wallpaper host attaches the
        // engine.
        WallpaperService.Engine engine = Robolectric.buildService(VideoWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(null);
        MediaPlayer mp = players.get(0);
        assertEquals(Uri.parse("file:///data/v/w01"), shadowOf(mp).getSourceUri());
        assertTrue(mp.isPlaying() && mp.isLooping());
        // Not muted yet, so the player should run at full volume (1.0).
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);

        // These checks run right after commit, so the engine must react to the preference change
        // while commit runs, with no looper step.
        prefs.edit().putBoolean("mute", true).commit();
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        prefs.edit().putString("uri", "file:///data/v/w02").commit();
        // The same player, mp, takes the new source, so the engine reuses its player rather than
        // creating another.
        assertEquals(Uri.parse("file:///data/v/w02"), shadowOf(mp).getSourceUri());
        assertTrue(mp.isPlaying() && mp.isLooping());
        engine.onDestroy();
        // END is the state MediaPlayer.release() leaves, so onDestroy must release the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }
}

/*
 * Robolectric tests that drive AdManager through the app's own activities, started via TestHost,
 * checking which ads load, how native panels are bound and sized, the daily limit on the "enter"
 * interstitial, and the events handed to analytics. Events are counted in the log lines under the
 * "fb-appevents" tag. idle runs the tasks posted to the main looper, where ad loads and callbacks
 * complete, so each check on results follows an idle.
 */
package com.briviria.admgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briviria.admgr.network.AdmobInterstitialAdapter;
import com.facebook.ads.MediaView;

import com.google.android.gms.ads.NativeExpressAdView;

import io.cymeria.app.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends TestHost {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final AdManager ads = AdManager.getInstance();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Events the app handed on to its analytics (the Facebook logger's lines). */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("fb-appevents").stream().filter(l -> l.msg.contains(text)).count();
    }

    /** A user starting the app: the splash until it opens the home screen. */
    private static void start() throws Exception {
        // The splash is built through TestHost and the activity it started is taken off the queue;
        // idle then lets the posted ad work finish.
        shadowOf(TestHost.splash().get()).getNextStartedActivity();
        idle();
    }

    @Test
    public void serverAdConfigLoadsEveryTypeBindsNativeAndShowsRewarded() throws Exception {
        TestHost.home();
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // The server's interstitial id for "enter" is stored under this key in the app's
        // preferences.
        assertEquals("test-admob-enter-1", app.getSharedPreferences("app_admob_interstitial_ad", 0)
                .getString("admob_interstitial_ad_id_default", ""));
        assertNotNull(ads.findNativeAd("category"));
        assertNotNull(ads.findNativeAd("exit"));
        AdProvider enter = ads.findAdProvider("enter");
        enter.show(); // shown and closed: the next one is requested
        idle();
        // After showing and closing, the adapter holds a newly loaded ad.
        assertTrue(((AdmobInterstitialAdapter) enter).isReady());
        assertTrue(ads.isInterstitialReady("getscore"));

        WallpaperSetTipActivity tip = Robolectric.buildActivity(WallpaperSetTipActivity.class).setup().get();
        assertEquals(View.VISIBLE, tip.findViewById(R.id.native_ad_panel).getVisibility());
        ViewGroup ne = tip.findViewById(R.id.native_ad_panel_admob_ne);
        assertEquals(View.VISIBLE, ne.getVisibility());
        TextView ad = (TextView) ((NativeExpressAdView) ne.getChildAt(0)).getChildAt(0);
        assertTrue(ad.getText().toString().startsWith("Ad test-admob-setdone-"));
        float density = app.getResources().getDisplayMetrics().density;
        // Sizes are registered in dp in APPApplication and turned into pixels by density, with the
        // cast truncating; at a density of 2, 320 by 250 dp becomes 640 by 500 pixels.
        assertEquals((int) (320 * density), ad.getLayoutParams().width);
        assertEquals((int) (250 * density), ad.getLayoutParams().height);
        idle();
        assertTrue(logged("admob_native_ne_ad_impression#test-admob-setdone-") > 0);

        boolean[] closed = {false};
        // True when an interstitial is shown; the lambda records the close callback, which has run
        // once idle returns.
        assertTrue(ads.showInterstitial("getscore", () -> closed[0] = true, tip));
        idle();
        assertTrue(closed[0]);
    }

    @Test
    public void unknownAdTypeIsSkippedAndPlaceWithoutReadyAdHidesPanel() throws Exception {
        ads.loadConfig(new JSONArray("[{adtype:'mopub',place:'zzz',ids:['mopub-1']},"
                + "{adtype:'fb',place:'zzz',cpc:0.5,ids:['fb-zzz-1']}]"));
        idle();
        // The entry with an unknown adtype makes no ad, while the fb entry for the same place
        // still loads.
        assertNull(ads.findNativeAdAny("mopub-1"));

        WallpaperSetTipActivity tip = Robolectric.buildActivity(WallpaperSetTipActivity.class).setup().get();
        ViewGroup panel = tip.findViewById(R.id.native_ad_panel);
        assertTrue(ads.showNativeAd("zzz", panel));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, tip.findViewById(R.id.native_ad_panel_facebook).getVisibility());
        assertEquals("Ad fb-zzz-1", ((TextView) tip.findViewById(R.id.native_ad_title)).getText().toString());
        // a click is handed on to the app's analytics with its revenue
        tip.findViewById(R.id.native_ad_call_to_action).performClick();
        assertEquals(1, logged("facebook_ad_click#fb-zzz-1"));
        // The fb entry's cpc of 0.5 is logged as revenue together with its place.
        assertEquals(1, logged("purchase 0.5 USD Bundle[{place=zzz}]"));
        idle(); // shown again once reloaded, with its AdChoices
        assertTrue(ads.showNativeAd("zzz", panel));
        assertEquals(1, ((ViewGroup) tip.findViewById(R.id.ad_choices_container)).getChildCount());
        // a caller's own layout, without an AdChoices container
        LinearLayout own = new LinearLayout(tip);
        own.setId(AdResId.native_ad_panel_facebook);
        MediaView media = new MediaView(tip, null);
        media.setId(AdResId.native_ad_media);
        own.addView(media);
        idle();
        ads.findNativeAd("zzz").bind(own);
        assertNotNull(media.getDrawable());

        // A place with no ready ad returns false and hides the panel as INVISIBLE, so it keeps its
        // space in the layout.
        assertFalse(ads.showNativeAd("nowhere", panel));
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void enterInterstitialLoadsAtMostItsCountPerDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("app_admob_interstitial_ad", 0);
        start();   // a first start leaves an "enter" ad loaded for the next one
        long now = System.currentTimeMillis();
        // Start of the current UTC day in milliseconds; with now at 1.5 days, 129600000, today is
        // 86400000.
        long today = now - now % DAY;
        String shown = "admob_interstitial_ad_close#test-admob-enter-";

        // two of its three showings already today: this start shows the third
        sp.edit().putLong("last_show_at", today).putLong("last_show_amount", 2).commit();
        long before = logged(shown);
        start();
        assertEquals(before + 1, logged(shown));
        // The stored count rises to three, the number of showings this place has per day.
        assertEquals(3, sp.getLong("last_show_amount", 0));

        // a start later the same day shows none
        start();
        assertEquals(before + 1, logged(shown));
        assertEquals(3, sp.getLong("last_show_amount", 0));

        // the next day counts again from one
        sp.edit().putLong("last_show_at", today - DAY).commit();
        start();
        assertEquals(before + 2, logged(shown));
        // A stored day before today resets the count, so this showing is the first, and
        // last_show_at moves to today.
        assertEquals(1, sp.getLong("last_show_amount", 0));
        assertEquals(today, sp.getLong("last_show_at", 0));
    }
}

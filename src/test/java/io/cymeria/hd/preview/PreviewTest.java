/*
 * Tests for PreviewSlideActivity opened by tapping items in the home screen's hottest list:
 * playback of each page, a paid download that charges points from Prefs, setting the wallpaper,
 * sharing, and the result on back. They also cover thumbnails that arrive after a page is bound,
 * score dialogs, removing a cached file, and appending the next page near the end. The
 * WallpaperTest.Host shadow together with host(players) records each MediaPlayer, so last() reads
 * the newest player's data source. open() clicks the matching list cell and builds the activity
 * from the recorded intent. page() finds the current page by its position id, and click() and
 * idle() advance the main looper by half a second.
 */
package io.cymeria.hd.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.cymeria.app.*;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.setting.GetScoreActivity;
import io.cymeria.hd.ui.VerticalViewPager;
import io.cymeria.lwp.wallpaper_service.WallpaperTest;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.Host.class)
public class PreviewTest extends TestHost {
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        WallpaperTest.host(players);
        // Each test gets a fresh home screen, whose hottest list open() taps.
        home = TestHost.home().get();
    }

    @Test
    public void pagerPlaysPreviewChargesDownloadSetsSharesAndReturnsKey() throws Exception {
        Video video = ItemManager.getInstance().getHottest().get(0);
        PreviewSlideActivity a = open(video.key);
        View p = page(a);
        assertEquals("Points: " + video.score, text(p, R.id.info_score));
        ViewGroup tags = p.findViewById(R.id.fl_preview_tag);
        assertEquals(video.tags.get(1).tag, ((TextView) tags.getChildAt(1)).getText());
        // The newest player plays the page's preview URL.
        assertEquals(DataSource.toDataSource(video.previewUrl), last().getDataSource());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.thumb).getVisibility()); // rendering started

        int score = Prefs.getInt("score");
        click(p, R.id.btn_set);
        // The button label turns to "Set as wallpaper" only once the download has finished.
        TestHost.await("download", () -> "Set as wallpaper".equals(text(p, R.id.btn_set)));
        // The download charges exactly the video's score against the points held before.
        assertEquals(score - video.score, Prefs.getInt("score"));
        assertEquals("100%", text(p, R.id.text_progress));

        // A second tap starts the Preview screen and stores the cached file's URI in the wallpaper
        // preferences.
        click(p, R.id.btn_set);
        assertEquals(Preview.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(VideoCache.getInstance().getVideoPath(video.key))).toString(),
                a.getSharedPreferences("lwp_app_wallpaper", 0).getString("uri", null));
        WallpaperTest.Host.setOurs(true); // already our live wallpaper: only the tip
        click(p, R.id.btn_set);
        assertEquals(WallpaperSetTipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(p, R.id.btn_fb_share);
        click(p, R.id.btn_fb_send);
        // Share and send each start an intent whose text holds a link containing /video/<key>/.
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("/video/" + video.key + "/"));
        }

        ((VerticalViewPager) a.findViewById(R.id.preview_viewpager)).setCurrentItem(1, false);
        idle();
        Video next = ItemManager.getInstance().getHottest().get(1);
        assertEquals(DataSource.toDataSource(next.previewUrl), last().getDataSource());
        a.onBackPressed();
        // Back returns result code 3 with the key of the page on screen, which is no longer the
        // one opened.
        assertEquals(3, shadowOf(a).getResultCode());
        assertEquals(next.key, shadowOf(a).getResultIntent().getStringExtra("VIDEO_KEY"));
    }

    @Test
    public void thumbnailArrivingAfterThePageIsBoundShows() throws Exception {
        Video video = ItemManager.getInstance().getHottest().get(0);
        TestHost.await("thumbnail", () -> ImageCache.getInstance().getCachedPath(video.thumbUrl, video.key) != null);
        // With the cached file gone, the page binds with the icon drawable.
        assertTrue(new File(ImageCache.getInstance().getCachedPath(video.thumbUrl, video.key)).delete()); // a slow network
        ImageView thumb = page(open(video.key)).findViewById(R.id.thumb);
        assertEquals(R.drawable.icon, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        // Once this load finishes, the already bound page must swap in the thumbnail.
        ImageCache.getInstance().loadImage(video.thumbUrl, video.key, false, 0); // as the list loads it
        TestHost.await("late thumbnail", () -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.icon);
    }

    @Test
    public void pagesReusedFromOtherVideosShowTheirOwnScoreAndThumbnail() throws Exception {
        List<Video> recent = ItemManager.getInstance().getHottest();
        // Waits until the first five thumbnails are cached so that each of them can be deleted.
        TestHost.await("thumbnails", () -> recent.size() > 4 && recent.stream().limit(5)
                .allMatch(v -> ImageCache.getInstance().getCachedPath(v.thumbUrl, v.key) != null));
        for (int i = 0; i < 5; i++) { // a slow network
            assertTrue(new File(ImageCache.getInstance().getCachedPath(recent.get(i).thumbUrl, recent.get(i).key)).delete());
        }
        PreviewSlideActivity a = open("w09"); // free, between w02 and w04 (free too)
        VerticalViewPager pager = a.findViewById(R.id.preview_viewpager);
        // Steps back one page at a time so the pager reuses page views for other positions.
        for (int i = pager.getCurrentItem() - 1; i >= 0; i--) {
            pager.setCurrentItem(i, false);
            idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                View p = pager.getChildAt(c);
                // A child's id is its position, so recent.get(id) is the video it shows. A score
                // above 0 shows the points views, and 0 hides them with GONE.
                int shown = recent.get(p.getId()).score > 0 ? View.VISIBLE : View.GONE;
                assertEquals(shown, p.findViewById(R.id.info_score).getVisibility());
                assertEquals(shown, p.findViewById(R.id.tv_get_score).getVisibility());
            }
        }
        Video w04 = recent.get(4); // its page is gone, its view shows another video
        ImageCache.getInstance().loadImage(w04.thumbUrl, w04.key, false, 0);
        // isDownloading turns false once the load is done. No reused view may then show w04's
        // thumbnail.
        TestHost.await("w04's thumbnail", () -> !ImageCache.getInstance().isDownloading(w04.thumbUrl));
        for (int c = 0; c < pager.getChildCount(); c++) {
            ImageView thumb = pager.getChildAt(c).findViewById(R.id.thumb);
            assertEquals(R.drawable.icon, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void shortScoreOffersPointsBeforeAndAfterTheServerRefuses() throws Exception {
        PreviewSlideActivity a = open("w07"); // 80 points, the new user has 50
        click(page(a), R.id.btn_set);
        AlertDialog local = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // The local check runs before any request: 80 is more than 50, so the download_remind
        // dialog is shown.
        assertEquals(a.getString(R.string.download_remind), text(local.getWindow().getDecorView(), android.R.id.message));
        // The positive button opens GetScoreActivity and finishes the preview.
        local.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(GetScoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        Prefs.setInt("score", 500); // what the app last saw is stale: the server answers 2005
        PreviewSlideActivity b = open("w07");
        click(page(b), R.id.btn_set);
        // Waits for a newer AlertDialog than the local one, which the server's refusal brings up.
        TestHost.await("server's refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != local);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(b.getString(R.string.warning_not_score), text(refused.getWindow().getDecorView(), android.R.id.message));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(GetScoreActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeAndBoughtVideosDownloadWithoutANewCharge() throws Exception {
        download("w09"); // free
        assertEquals(50, Prefs.getInt("score"));
        download("w02");
        download("w05");
        // Worked example: 50 − 20 for w02 − 20 for w05 = 10, while the free w09 cost nothing.
        assertEquals(10, Prefs.getInt("score"));

        // history: remove w02's file from the cache
        PreviewSlideActivity.launchFromVideo(home, ItemManager.getInstance().findByKey("w02"), 6);
        PreviewSlideActivity h = Robolectric.buildActivity(PreviewSlideActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        click(page(h), R.id.btn_remove_cache);
        // Removing the cache returns result 6 with the key, and the cached path is gone.
        assertEquals(6, shadowOf(h).getResultCode());
        assertEquals("w02", shadowOf(h).getResultIntent().getStringExtra("key"));
        assertNull(VideoCache.getInstance().getVideoPath("w02"));

        // bought before: 10 points are short of 20, yet it downloads again and the server does not charge
        PreviewSlideActivity a = open("w02");
        View p = page(a);
        assertEquals("Points: 20 (already bought)", text(p, R.id.info_score));
        p.findViewById(R.id.btn_set).performClick();
        View cancel = p.findViewById(R.id.btn_cancel_download);
        // Runs one task at a time, so the check stops when cancel appears and before the download
        // can finish.
        stepUntil("the server's answer", () -> cancel.getVisibility() == View.VISIBLE);
        // No refusal dialog even though 10 is less than 20, and no points are taken.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(10, Prefs.getInt("score"));
        // Cancelling restores the Download button and hides the progress bar.
        cancel.performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_set).getVisibility());
        assertEquals("Download", text(p, R.id.btn_set));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.download_progress_bar).getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp") // a short screen: the home list stops at its second page
    public void pagingNearTheEndAppendsTheNextPage() throws Exception {
        List<Video> recent = ItemManager.getInstance().getHottest();
        // Eight videos, two pages of four, are loaded at this screen size.
        TestHost.await("the home list's second page", () -> recent.size() == 8);
        // Index 3 of eight is five from the end, which is close enough to the end to trigger the
        // next page.
        PreviewSlideActivity a = open(recent.get(3).key); // 5 from the end
        VerticalViewPager pager = a.findViewById(R.id.preview_viewpager);
        // Twelve means one more page of four was appended. The shared hottest list grows with it.
        TestHost.await("the next page", () -> pager.getAdapter().getCount() == 12);
        assertEquals(12, recent.size());
    }

    private void download(String key) throws Exception {
        PreviewSlideActivity a = open(key);
        View p = page(a);
        click(p, R.id.btn_set);
        TestHost.await("download of " + key, () -> "Set as wallpaper".equals(text(p, R.id.btn_set)));
    }

    /** A user's tap on the hottest list's item. */
    private PreviewSlideActivity open(String key) throws Exception {
        RecyclerView list = home.findViewById(R.id.home_list_hottest).findViewById(R.id.item_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The key must belong to a laid-out cell, because only a clicked cell records a start.
            if (key.equals(((Video) list.getChildAt(i).getTag()).key)) list.getChildAt(i).performClick();
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        PreviewSlideActivity a = Robolectric.buildActivity(PreviewSlideActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Runs the main looper one message at a time, so nothing past the awaited state happens. */
    private static void stepUntil(String what, Callable<Boolean> done) throws Exception {
        // Fifteen seconds before the wait fails.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // One message per step. When the looper is idle, a short sleep lets background threads
            // post their answers.
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
        }
    }

    /** The page on screen: the adapter gives each page its position as id. */
    private static View page(PreviewSlideActivity a) {
        VerticalViewPager pager = a.findViewById(R.id.preview_viewpager);
        return pager.findViewById(pager.getCurrentItem());
    }

    private ShadowMediaPlayer last() {
        return shadowOf(players.get(players.size() - 1));
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper clock by 500 ms, so work posted with delays up to that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}

package io.cymeria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.cymeria.lwp.wallpaper_service.WallpaperTest;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperTest.Host.class)
public class DeepLinkTest extends TestHost {
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WallpaperTest.host(players);
        shadowOf(TestHost.splash().get()).getNextStartedActivity(); // the app is installed and has its user
    }

    @Test
    public void linkOpensVideoPageThatPreviewsDownloadsSetsAndShares() throws Exception {
        // The last path segment is this install's userKey, taken from Prefs after the splash in
        // setUp.
        PreviewExtraActivity a = open("vwall://video/w02/fb_share/d1/" + Prefs.getInt("userKey"));
        assertEquals("Forest Rain", text(a, R.id.title));
        assertEquals("Download", text(a, R.id.btn_set));

        click(a, R.id.btn_preview);
        // The wait ends when preview_panel turns INVISIBLE; the newest player must then be looping
        // the w02_preview file from VideoCache.
        TestHost.await("preview", () -> a.findViewById(R.id.preview_panel).getVisibility() == View.INVISIBLE);
        MediaPlayer mp = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(VideoCache.getInstance().getVideoPath("w02_preview")),
                shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying() && mp.isLooping());

        // Before the download the button reads Download, and the same button then changes to "Set
        // as wallpaper"; the download also changes the score kept in Prefs.
        click(a, R.id.btn_set);
        TestHost.await("download", () -> "Set as wallpaper".equals(text(a, R.id.btn_set)));
        assertEquals(30, Prefs.getInt("score"));
        // The second click starts Preview and stores the downloaded file's uri in the
        // lwp_app_wallpaper preferences.
        click(a, R.id.btn_set);
        assertEquals(Preview.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(VideoCache.getInstance().getVideoPath("w02"))).toString(),
                a.getSharedPreferences("lwp_app_wallpaper", 0).getString("uri", null));
        // Once WallpaperTest.Host reports the wallpaper as ours, the same click only shows the
        // toast and starts nothing.
        WallpaperTest.Host.setOurs(true);
        click(a, R.id.btn_set);
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());

        click(a, R.id.btn_fb_share);
        // Each share button sends the http form of the link, with its own channel segment and /d/0
        // in place of the user path.
        assertEquals("http://s1.deeplink.example/video/w02/fb_share/d/0",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(a, R.id.btn_fb_send);
        assertEquals("http://s1.deeplink.example/video/w02/fb_send/d/0",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedLinksOpenTheirVideoWithItsLateThumbnailAndBadLinksClose() throws Exception {
        new File(ImageCache.getInstance().getCachePath("w01")).delete(); // its thumbnail not loaded yet
        PreviewExtraActivity a = open("http://s1.deeplink.example/video/w01/fb_send/d/0");
        assertEquals("Quiet Lake", text(a, R.id.title));
        // The page shows before its thumbnail; the wait ends once preview_image holds the bitmap
        // loaded afterwards.
        TestHost.await("thumbnail", () -> ((ImageView) a.findViewById(R.id.preview_image)).getDrawable() instanceof BitmapDrawable);
        // Links that stop after the channel segment close the page, as do the two cases commented
        // below.
        assertTrue(open("http://s1.deeplink.example/video/w05/fb_send").isFinishing());
        assertTrue(open("vwall://video/w05/fb_share").isFinishing());
        assertTrue(open("vwall://video/w05/msg/dev/abc").isFinishing()); // a user id that is not a number
        assertTrue(open("vwall://video/w99/fb_share/d/0").isFinishing()); // no such video
    }

    @Test
    public void previewWaitsForItsOwnFileWhenTheVideoDownloadEndsFirst() throws Exception {
        // With both files deleted, the video and its preview must download again; the folder at
        // the preview's .download path makes the preview's first write fail.
        new File(VideoCache.getInstance().getCachePath("w02")).delete();
        File preview = new File(VideoCache.getInstance().getCachePath("w02_preview"));
        preview.delete();
        File partial = new File(preview.getPath() + ".download");
        partial.mkdirs(); // the preview's first try fails; it tries again 5 s later
        PreviewExtraActivity a = open("vwall://video/w02/fb_share/d1/" + Prefs.getInt("userKey"));
        click(a, R.id.btn_preview);
        click(a, R.id.btn_set);
        // Waits for the video download to finish and for the failed preview attempt to end, so the
        // video is done before the preview has its file.
        TestHost.await("download", () -> "Set as wallpaper".equals(text(a, R.id.btn_set))
                && !VideoCache.getInstance().isDownloading("w02_preview"));
        // Removing the folder and advancing 5 s runs the preview's retry; the player must then use
        // the preview file, not the video.
        partial.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.await("preview", () -> a.findViewById(R.id.preview_panel).getVisibility() == View.INVISIBLE);
        assertEquals(DataSource.toDataSource(preview.getPath()), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    private static PreviewExtraActivity open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        PreviewExtraActivity a = Robolectric.buildActivity(PreviewExtraActivity.class, intent).setup().get();
        // Either outcome settles the page: a bad link finishes the activity, a good one shows
        // preview_main_panel, so callers can check both.
        TestHost.await("page of " + link, () -> a.isFinishing()
                || a.findViewById(R.id.preview_main_panel).getVisibility() == View.VISIBLE);
        return a;
    }

    private static void click(PreviewExtraActivity a, int id) {
        a.findViewById(id).performClick();
        // Half a second of main looper time runs the work a click posts, including delayed steps,
        // before the test looks at the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(PreviewExtraActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

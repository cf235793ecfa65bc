/*
 * Exercises the app's caches against the server TestHost starts: thumbnails cached by the home
 * screen, a video download that lands in VideoCache and VideoHistory, a purchase that
 * DownloadHistory reports only after the next start, downloads that fail and are retried, and the
 * scan of the device's media store. Tests wait with TestHost.await, which idles the main looper
 * while network threads answer, and use idleFor to run retries the caches schedule on the main
 * looper. VideoCache and ImageCache are shared singletons, so each listener a test adds is removed
 * again before its assertions.
 */
package io.cymeria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;

import io.cymeria.hd.model.*;
import io.cymeria.hd.net.ApiClient;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class CacheTest extends TestHost {
    /**
     * The shared VideoCache singleton; TestHost.startServer clears its cache when a test's
     * Application is new, so each test starts with no videos cached.
     */
    private final VideoCache videos = VideoCache.getInstance();

    /** Records what a VideoCache listener hears for one key. */
    private static class Heard implements VideoCache.VideoCacheListener {
        /**
         * Only calls for this key are recorded; progress and path keep the last values heard.
         */
        final String key;
        final AtomicInteger starts = new AtomicInteger();
        String path;
        int progress;

        Heard(String key) { this.key = key; }

        public void onProgress(String k, int p) {
            // Stores every progress value and counts an attempt each time progress is 0, so the
            // failing-download test can count how many times the download began.
            if (k.equals(key) && (progress = p) == 0) starts.incrementAndGet();
        }

        public void onDownloaded(String k, String p) {
            // A non-null path is what the tests wait for as the end of a download.
            if (k.equals(key)) path = p;
        }
    }

    @Test
    public void homeCachesThumbsDownloadedVideoGoesToHistoryBoughtIdsComeBack() throws Exception {
        TestHost.home();
        // The first hottest video with a non-zero score; get() throws and fails the test if the
        // home screen loaded none.
        final Video video = ItemManager.getInstance().getHottest().stream().filter(v -> v.score > 0).findFirst().get();
        // Loading the home screen alone must put the thumbnail into ImageCache under the video's
        // key.
        TestHost.await("thumbnail", () -> ImageCache.getInstance().getCachedPath(video.thumbUrl, video.key) != null);

        final Heard heard = new Heard(video.key);
        videos.addListener(heard);
        videos.downloadVideo(video.key, video.videoUrl, 0);
        TestHost.await("video", () -> heard.path != null);
        videos.removeListener(heard);
        // After the download the last progress heard is 100, the file has content, it is no longer
        // open in this process, and getVideoPath returns the same path.
        assertEquals(100, heard.progress);
        assertTrue(new File(heard.path).length() > 0);
        assertFalse(held(heard.path));
        assertEquals(heard.path, videos.getVideoPath(video.key));
        // Reading the history again from storage proves the finished download was saved with its
        // title, not only kept in memory.
        VideoHistory.getInstance().init(RuntimeEnvironment.getApplication());   // as the next start does
        assertEquals(video.title, VideoHistory.getInstance().find(video.key).title);

        final int[] bought = {0};
        // Success sets 1 and failure sets the negated error code, so the wait below ends either
        // way and the assertion tells them apart; a failure with error code 0 would leave 0 and
        // time out.
        ApiClient.getWallpaper(Prefs.getInt("userKey"), Integer.parseInt(video.id), new ApiClient.ResponseCallback() {
            public void onRawData(byte[] data) {}
            public void onSuccess(Object data) { bought[0] = 1; }
            public void onFailure(int error) { bought[0] = -error; }
        });
        TestHost.await("purchase", () -> bought[0] != 0);
        assertEquals(1, bought[0]);
        // The purchase alone does not write DownloadHistory; the bought id appears only after the
        // splash runs again, while an id that was not bought stays absent.
        assertFalse(DownloadHistory.contains(video.id));
        shadowOf(TestHost.splash().get()).getNextStartedActivity();
        assertTrue(DownloadHistory.contains(video.id));
        assertFalse(DownloadHistory.contains("1"));
    }

    @Test
    public void failingVideoDownloadIsTriedSixTimesThenGivenUp() throws Exception {
        String key = "missing_video";
        Heard heard = new Heard(key);
        videos.addListener(heard);
        videos.downloadVideo(key, "http://127.0.0.1:" + TestHost.PORT + "/files/missing.mp4", 0);
        // Seven rounds of waiting for the attempt to end and then advancing the main looper 5 s
        // leave room for one attempt more than the six expected, so a seventh would raise the
        // count.
        for (int i = 0; i < 7; i++) {
            TestHost.await("failed attempt", () -> !videos.isDownloading(key));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        videos.removeListener(heard);
        assertEquals(6, heard.starts.get());
        assertFalse(videos.isDownloading(key));
        assertNull(videos.getVideoPath(key));
    }

    @Test
    public void failedImageDownloadSucceedsOnRetry() throws Exception {
        ImageCache images = ImageCache.getInstance();
        // The url keys the listener and isDownloading, while "blocked/w03" is the key the file is
        // cached under.
        String url = "http://127.0.0.1:" + TestHost.PORT + "/files/w03_thumb.png?retry";
        // the cache folder cannot be written at first: a file stands where its folder goes
        File blocker = new File(images.getCachePath("blocked"));
        // createNewFile returns false if something already stands at that path, so the assertion
        // also checks the block is really new.
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        final List<String> loaded = new ArrayList<>();
        ImageCache.ImageCacheListener listener = (k, p) -> { if (k.equals(url)) loaded.add(p); };
        images.addListener(listener);
        images.loadImage(url, "blocked/w03", false, 0);
        TestHost.await("failed attempt", () -> !images.isDownloading(url));
        // A failed attempt must not call the listener.
        assertTrue(loaded.isEmpty());

        assertTrue(blocker.delete());
        // With the block gone, 5 s of main looper time runs the scheduled retry, which then writes
        // the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.await("retry", () -> !loaded.isEmpty());
        images.removeListener(listener);
        assertEquals(images.getCachePath("blocked/w03"), loaded.get(0));
        assertEquals(loaded.get(0), images.getCachedPath(url, "blocked/w03"));
    }

    /** The device's media store with three videos, of which only the first is the user's own. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Path of the device video; set by the scan test before the provider is registered.
         */
        static String userVideo;
        /**
         * The last cursor returned for any uri other than the video media uri, kept so the test
         * can check that the scan closed it.
         */
        static Cursor thumbs;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes its columns from the scan's projection, and addRow throws
            // IllegalArgumentException unless each row has exactly that many values, here nine.
            MatrixCursor c = new MatrixCursor(projection);
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) return thumbs = c;   // no thumbnails
            c.addRow(new Object[] {42L, userVideo, null, "beach.mp4", null, 2048, 1080, 1920, 12500L});
            // Rows 43 and 44 must not become items: the test expects a single item, the one from
            // row 42.
            c.addRow(new Object[] {43L, AppUtils.getStoragePath("video_cache/w01"), "w01", "w01", null, 1, 1, 1, 1L});
            c.addRow(new Object[] {44L, userVideo, "t", "local_7_x.mp4", null, 1, 1, 1, 1L});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void scanTurnsDeviceVideosIntoLocalItems() throws Exception {
        // The file must exist on disk; the media store row points to it and the metadata retriever
        // is keyed by its path.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.mp4");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        MediaStoreProvider.userVideo = file.getAbsolutePath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        // A 64x36 frame at time 3000000, the time that getFrameAtTime counts in microseconds.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 3000000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        final List<Video> found = new ArrayList<>();
        // The scan delivers each Video as the obj of a message to this main-looper handler; idle
        // then delivers the messages posted so far.
        LocalVideoProvider.getInstance().scan(new Handler(Looper.getMainLooper(), msg -> found.add((Video) msg.obj)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, found.size());
        Video v = found.get(0);
        // The key is built from the row id 42 and the display name, and the expected duration 12
        // comes from the 12500 ms in the row and in the metadata.
        assertEquals("local_42_beach.mp4", v.key);
        assertTrue(v.local);
        assertEquals("beach.mp4 beach.mp4 1080x1920 12", v.title + " " + v.description + " " + v.pixels + " " + v.duration);
        // The local item's video path is the device file itself, not a copy in the cache.
        assertEquals(file.getAbsolutePath(), videos.getVideoPath(v.key));
        assertTrue(MediaStoreProvider.thumbs.isClosed());
        assertTrue(new File(v.thumbUrl).length() > 0);
        assertFalse(held(v.thumbUrl));   // the frame written as its thumbnail
    }

    /** Whether this process still has the file open (Linux lists each open file in /proc/self/fd). */
    private static boolean held(String path) throws Exception {
        // Each entry in /proc/self/fd is a link to one open file, so canonical paths compare the
        // open files with the given one; where that folder is missing, listFiles returns null and
        // the loop throws NullPointerException.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(new File(path).getCanonicalPath())) return true;
        }
        return false;
    }
}

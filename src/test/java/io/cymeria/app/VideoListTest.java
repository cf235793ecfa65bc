/*
 * Robolectric tests that drive the video list screen the way a user reaches it, from the
 * categories screen's grid and tag row and from the settings screen's recent history row. They
 * check which video keys the list shows, which extras a tapped item sends to the preview screen,
 * and how a result handed back from preview changes the list. The helpers search, history and
 * screen follow each hop the same way: click a button on a built activity, take the intent
 * Robolectric recorded as started, and build the next activity from it. The tests read and reset
 * shared state in the ItemManager and VideoHistory singletons and in the history preferences.
 * DeviceMedia answers media store queries with a single local video.
 */
package io.cymeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import io.cymeria.hd.category.SearchListActivity;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.preview.PreviewSlideActivity;
import io.cymeria.hd.setting.SettingActivity;
import io.cymeria.hd.ui.FlowLayout;
import io.cymeria.hd.ui.VerticalViewPager;
import io.cymeria.lwp.wallpaper_service.WallpaperTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.util.DataSource;

/**
 * Every test starts from the home screen that TestHost.home builds, and waits with TestHost.await
 * because lists fill from background answers.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest extends TestHost {
    @Test
    public void categoryListRefreshesAndOpensPreview() throws Exception {
        SearchListActivity search = search();
        GridView grid = (GridView) search.findViewById(R.id.category_list);
        // Clicking grid position 0 makes the categories screen start the list screen; screen()
        // waits until that start is recorded.
        grid.performItemClick(grid.getChildAt(0), 0, 0); // Nature
        VideoListActivity list = screen(search).get();
        assertEquals("Nature", ((TextView) list.findViewById(R.id.tv_topbar_title)).getText().toString());
        RecyclerView items = recycler(list);
        // The child count reaches four only once the answer for the category has been bound, so
        // the check waits instead of asserting at once.
        TestHost.await("nature videos", () -> items.getChildCount() == 4);
        List<String> nature = shown(items);
        // Compared as a set because the order is not fixed here; the order captured in nature is
        // then the baseline that the refresh and the returned result must keep.
        assertEquals(Set.of("w01", "w02", "w03", "w04"), new HashSet<>(nature));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_refresh);
        // pull starts the swipe refresh. Waiting for isRefreshing to turn false shows the answer
        // came back, and the idle applies any adapter update posted to the main looper before the
        // keys are compared.
        TestHost.pull(swipe);
        TestHost.await("refresh answered", () -> !swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nature, shown(items));

        // The third shown item is tapped, so the preview must get key nature.get(2) along with
        // type 0 and the lowercase category name rather than the title "Nature".
        items.findViewHolderForAdapterPosition(2).itemView.performClick();
        IntentForResult preview = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(PreviewSlideActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(0, preview.intent.getIntExtra("type", -1));
        assertEquals("nature", preview.intent.getStringExtra("category"));
        assertEquals(nature.get(2), preview.intent.getStringExtra("key"));
        // Result code 4 with VIDEO_KEY and VIDEO_CATEGORY extras imitates the preview screen
        // finishing; the list must come back with the same keys in the same order.
        shadowOf(list).receiveResult(preview.intent, 4, new Intent()
                .putExtra("VIDEO_KEY", nature.get(2)).putExtra("VIDEO_CATEGORY", "nature"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nature, shown(items));
    }

    @Test
    public void tagListPagesPastItsFirstPage() throws Exception {
        SearchListActivity search = search();
        FlowLayout tags = (FlowLayout) search.findViewById(R.id.fl_video_tag);
        tags.getChildAt(1).performClick(); // night: five videos, a page is four
        ActivityController<VideoListActivity> screen = screen(search);
        VideoListActivity tag = screen.get();
        // Type 3 in the intent marks a list opened from a tag.
        assertEquals(3, tag.getIntent().getIntExtra("type", -1));
        // The adapter count is checked instead of the laid-out children: five items with four per
        // page shows the second page was fetched and appended.
        TestHost.await("night paged", () -> recycler(tag).getAdapter().getItemCount() == 5);
        // The tag list's items live in ItemManager's favorites list in the order they were
        // fetched: the first page's four keys, then w05 from the second page.
        assertEquals(List.of("w08", "w07", "w06", "w09", "w05"), keys(ItemManager.getInstance().getFavorites()));
        recycler(tag).findViewHolderForAdapterPosition(0).itemView.performClick();
        // A preview opened from a tag list carries the list's type 3.
        assertEquals(3, shadowOf(tag).getNextStartedActivityForResult().intent.getIntExtra("type", -1));
        // Destroying the screen empties the favorites list, so a later tag list does not start
        // with night's videos.
        screen.pause().stop().destroy(); // leaving: the next tag list starts empty
        assertTrue(ItemManager.getInstance().getFavorites().isEmpty());
    }

    @Test
    public void tagListSwitchedToAnotherTagLoadsOnlyThatTag() throws Exception {
        SearchListActivity search = search();
        ((FlowLayout) search.findViewById(R.id.fl_video_tag)).getChildAt(1).performClick(); // night
        VideoListActivity tag = screen(search).get();
        TestHost.await("night paged", () -> recycler(tag).getAdapter().getItemCount() == 5);
        VideoItemListFragment list = (VideoItemListFragment) tag.getSupportFragmentManager().findFragmentById(R.id.list);
        // Cleared so that only answers for the new tag land in the list the adapter is given.
        ItemManager.getInstance().getFavorites().clear();
        // Requests another tag while night's later pages may still be on their way.
        list.loadList(3, null, 6); // space: w09 and w11
        // Binds the adapter to the same favorites list the request fills.
        list.setItems(tag, ItemManager.getInstance().getFavorites(), null);
        TestHost.await("space listed", () -> ItemManager.getInstance().getFavorites().size() >= 2);
        // Gives a late night answer time to arrive. Any night key other than w09 would then break
        // the exact set check below.
        Thread.sleep(500); // time for any other answer to arrive
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("w09", "w11"), new HashSet<>(keys(ItemManager.getInstance().getFavorites())));
    }

    @Test
    public void historyListDropsTheVideoRemovedInPreview() throws Exception {
        MainActivity home = TestHost.home().get();
        // w05 is added before w07, and the history list is expected to show w05 at position 0.
        VideoHistory.getInstance().add(ItemManager.getInstance().findByKey("w05"));
        VideoHistory.getInstance().add(ItemManager.getInstance().findByKey("w07"));
        VideoListActivity history = history(home);
        RecyclerView items = recycler(history);
        TestHost.await("history shown", () -> items.getChildCount() == 2);

        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        IntentForResult preview = shadowOf(history).getNextStartedActivityForResult();
        // Previews opened from history carry type 6.
        assertEquals(6, preview.intent.getIntExtra("type", -1));
        assertEquals("w05", preview.intent.getStringExtra("key"));
        shadowOf(history).receiveResult(preview.intent, 6, new Intent().putExtra("key", "w05"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("w07"), shown(items));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(VideoHistory.PREF_HISOTRY_ITEMS,
                Context.MODE_PRIVATE).contains("w05"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(VideoHistory.PREF_HISOTRY_ITEMS,
                Context.MODE_PRIVATE).contains("w07"));
    }

    @Test
    public void historyListShowsTheDevicesVideosToPreviewAndSet() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created from here on, so the newest one's data source can be
        // read.
        WallpaperTest.host(players);
        // The file is copied to the very path the provider reports, so the preview has a real
        // video to open.
        File clip = DeviceMedia.clip();
        clip.getParentFile().mkdirs();
        Files.copy(new File("stubs/stubserver/data/files/w01.mp4").toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Registers DeviceMedia under the media store authority, so the app's queries of external
        // videos reach it.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        VideoListActivity history = history(TestHost.home().get());
        RecyclerView items = recycler(history);
        TestHost.await("the device's video", () -> items.getChildCount() == 1);
        // The only shown key is built from the provider's row; it contains that row's _id 42 and
        // its display name.
        assertEquals(List.of("local_42_beach.mp4"), shown(items));

        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(6, open.getIntExtra("type", -1));
        PreviewSlideActivity preview = Robolectric.buildActivity(PreviewSlideActivity.class, open).setup().get();
        // Half a second on the main looper lets the preview page start playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The player is given the local file path, not a URL.
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(players.get(players.size() - 1)).getDataSource());
        VerticalViewPager pager = preview.findViewById(R.id.preview_viewpager);
        // A page's view id is its position, so the current page is found by getCurrentItem.
        pager.findViewById(pager.getCurrentItem()).findViewById(R.id.btn_set).performClick();
        assertEquals(Preview.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // Setting the wallpaper stores the clip as a file URI in the wallpaper preferences.
        assertEquals(Uri.fromFile(clip).toString(), preview.getSharedPreferences("lwp_app_wallpaper", 0).getString("uri", null));
        // The device video appears in the in-memory history but nothing is written to the history
        // preferences.
        assertTrue(VideoHistory.getInstance().getItems().size() == 1 && RuntimeEnvironment.getApplication()
                .getSharedPreferences(VideoHistory.PREF_HISOTRY_ITEMS, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /** The host's media store: one video the user filmed, no thumbnails made yet. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * One path shared by the test, which copies the file there, and by query, which reports
         * it.
         */
        static File clip() {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "beach.mp4");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection. Other URIs get an empty cursor with those
            // columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                Map<String, Object> row = Map.of("_id", 42, "_data", clip().getPath(), "title", "Beach",
                        "_display_name", "beach.mp4", "_size", 1600, "width", 1080, "height", 1920, "duration", 12500);
                MatrixCursor.RowBuilder builder = cursor.newRow();
                // Columns absent from the row map get null from get, so any projection yields a
                // row of the right width.
                for (String column : projection) builder.add(row.get(column));
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider is used. The write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Splash, home, the categories button. */
    private static SearchListActivity search() throws Exception {
        // Same path a user takes: the home screen's categories button starts the search screen,
        // which is built from the recorded intent.
        MainActivity home = TestHost.home().get();
        home.findViewById(R.id.home_btn_category).performClick();
        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Idle so the grid and tags bound by posted work are laid out before the caller reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    /** Home's settings button, then its recent history row. */
    private static VideoListActivity history(MainActivity home) throws Exception {
        home.findViewById(R.id.home_btn_setting).performClick();
        // Settings is started for a result, so its intent is taken from the for-result queue.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.ll_recent_history).performClick();
        // The history row starts the list screen, which screen() waits for and builds.
        return screen(settings).get();
    }

    /** The list screen the given activity started. */
    private static ActivityController<VideoListActivity> screen(android.app.Activity from) throws Exception {
        // peek leaves the recorded start in place, so the following get can still consume it;
        // consuming it makes any later call see only newer starts.
        TestHost.await("list screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails right away if the activity started some screen other than the list.
        assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned controller's activity is already
        // showing.
        return Robolectric.buildActivity(VideoListActivity.class, intent).setup();
    }

    private static RecyclerView recycler(VideoListActivity list) {
        return (RecyclerView) list.findViewById(R.id.item_list);
    }

    /** Keys of the laid-out cells in adapter order. */
    private static List<String> shown(RecyclerView items) {
        List<String> keys = new ArrayList<>();
        // Positions that are not laid out have no view holder and are skipped, as are cells whose
        // tag is not a Video. The result can therefore be shorter than the item count.
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = items.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.getTag() instanceof Video) keys.add(((Video) h.itemView.getTag()).key);
        }
        return keys;
    }

    private static List<String> keys(List<Video> videos) {
        // Keeps list order, so callers can compare exact sequences.
        return videos.stream().map(v -> v.key).collect(Collectors.toList());
    }
}

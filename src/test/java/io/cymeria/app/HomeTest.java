/*
 * Drives MainActivity's home screen after the splash: cells that open the preview, tab switching,
 * the category and settings screens, the exit dialog, paging of the newest list past an ad cell,
 * pull to refresh, results returned from preview and settings, and VideoListLoader with a page
 * that has no data. hottest and newest are the lists ItemManager returns; tests read their sizes,
 * add ad cells with ItemManager.load, remove items and notify the adapter themselves. The helpers
 * find a fragment's view and its item_list RecyclerView, click the first cell, and collect the
 * keys held in a list or shown on screen.
 */
package io.cymeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.cymeria.hd.category.SearchListActivity;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.preview.PreviewSlideActivity;
import io.cymeria.hd.setting.SettingActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestHost {
    /**
     * Fetched when the test instance is built; the size checks below read whatever ItemManager
     * adds to these objects.
     */
    private final LinkedList<Video> hottest = ItemManager.getInstance().getHottest();
    private final LinkedList<Video> newest = ItemManager.getInstance().getNewest();

    @Test
    public void homeOpensPreviewsScreensAndExitDialog() throws Exception {
        MainActivity home = TestHost.home().get();
        // A hottest cell starts PreviewSlideActivity for a result with type 2 and the cell's key;
        // a newest cell below gives type 1.
        IntentForResult preview = clickFirst(home, R.id.home_list_hottest);
        assertEquals(PreviewSlideActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(2, preview.intent.getIntExtra("type", -1));
        assertEquals(hottest.getFirst().key, preview.intent.getStringExtra("key"));

        home.findViewById(R.id.home_btn_newest).performClick();
        // Switching tabs sets the hottest fragment's view to GONE and the newest fragment's view
        // to VISIBLE.
        assertEquals(View.GONE, fragmentView(home, R.id.home_list_hottest).getVisibility());
        assertEquals(View.VISIBLE, fragmentView(home, R.id.home_list_newest).getVisibility());
        preview = clickFirst(home, R.id.home_list_newest);
        assertEquals(1, preview.intent.getIntExtra("type", -1));
        assertEquals(newest.getFirst().key, preview.intent.getStringExtra("key"));

        home.findViewById(R.id.home_btn_category).performClick();
        // Category is opened with a plain start, settings with a start for result, so each is read
        // from its own queue.
        assertEquals(SearchListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.home_btn_setting).performClick();
        IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());

        // Back opens the exit dialog with its ad panel shown; its positive button finishes the
        // home screen once the main looper has run.
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        View ad = exit.findViewById(R.id.native_ad_panel);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.native_ad_panel_admob).getVisibility());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void pagingContinuesAfterLastRealVideoUntilTheEnd() throws Exception {
        MainActivity home = TestHost.home().get();
        // a page that ends in an ad cell: the next page must follow the last video, not the ad
        ItemManager.getInstance().load(new JSONArray("[{\"key\":\"ad-slot\",\"type\":\"facebook\"}]"), newest);
        assertEquals(5, newest.size());
        home.findViewById(R.id.home_btn_newest).performClick();
        View bar = fragmentView(home, R.id.home_list_newest).findViewById(R.id.load_more);
        TestHost.await("newest list paged", () -> newest.size() == 13 && bar.getVisibility() == View.INVISIBLE);
        assertEquals(13, keys(newest).size());

        RecyclerView list = recycler(home, R.id.home_list_newest);
        list.scrollBy(0, 1); // far from the end: no load
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Scrolling to the end shows load_more again; the server has no further page, so the bar
        // hides and the count stays at 13.
        list.scrollBy(0, 100000); // within 3 of the end: load more
        assertEquals(View.VISIBLE, bar.getVisibility());
        TestHost.await("end of list answered", () -> bar.getVisibility() == View.INVISIBLE);
        assertEquals(13, newest.size());
    }

    @Test
    public void pullToRefreshBringsBackTheFirstPage() throws Exception {
        MainActivity home = TestHost.home().get();
        // The first page gives 12 hottest videos; the top one is removed and the adapter told, and
        // the refresh must bring the list back to 12, including it.
        TestHost.await("hottest list paged", () -> hottest.size() == 12);
        Video top = hottest.removeFirst();
        recycler(home, R.id.home_list_hottest).getAdapter().notifyDataSetChanged();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragmentView(home, R.id.home_list_hottest).findViewById(R.id.swipe_refresh);
        TestHost.pull(swipe);
        TestHost.await("refresh answered", () -> !swipe.isRefreshing());
        assertEquals(12, hottest.size());
        assertTrue(keys(hottest).contains(top.key));
    }

    @Test
    public void resultsScrollBackToTheVideoOrDropInvalidOnes() throws Exception {
        MainActivity home = TestHost.home().get();
        TestHost.await("hottest list paged", () -> hottest.size() == 12);
        RecyclerView list = recycler(home, R.id.home_list_hottest);
        String last = hottest.getLast().key;
        // Only cells laid out on screen count as shown, so the last of the 12 is off screen at
        // first.
        assertFalse(shown(list).contains(last));
        IntentForResult preview = clickFirst(home, R.id.home_list_hottest);
        // Result code 3 with VIDEO_KEY set to the last key must scroll the list until that video's
        // cell is on screen.
        shadowOf(home).receiveResult(preview.intent, 3, new Intent().putExtra("VIDEO_KEY", last));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(list).contains(last));

        // An ad cell is added to hottest; result code 7 with no data from settings must drop it,
        // leaving the 12 videos.
        ItemManager.getInstance().load(new JSONArray("[{\"key\":\"ad-slot\",\"type\":\"facebook\"}]"), hottest);
        home.findViewById(R.id.home_btn_setting).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, 7, null);
        assertNull(ItemManager.findByKey("ad-slot", hottest));
        assertEquals(12, hottest.size());
    }

    @Test
    public void pageAnsweredWithNoDataEndsTheLoading() throws Exception {
        // a server that answers every request with success and no data
        HttpServer noData = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noData.createContext("/", ex -> {
            byte[] body = "{\"error\":{\"errorCode\":0}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        noData.start();
        UrlConfig.localServerUrl = "http://127.0.0.1:" + noData.getAddress().getPort();
        int[] loading = {0};
        for (int mode = 1; mode <= 3; mode++) { // newest, hottest, a tag
            // The same check runs for each mode, the counter starting at 0 each time.
            VideoListLoader loader = new VideoListLoader(null, mode, null, 2);
            loader.setListener(new VideoListLoader.CALLBACK() {
                public void onLoadStarted() { loading[0]++; }
                public void onLoadFinished() { loading[0]--; }
            });
            // onLoadStarted must be called before onLoadMore returns, and an answer with no data
            // must still bring onLoadFinished, bringing the counter back to 0.
            loader.onLoadMore(0);
            assertEquals(1, loading[0]);
            TestHost.await("mode " + mode + " answered", () -> loading[0] == 0);
        }
        noData.stop(0);
    }

    @Test
    public void exitDialogHasNoAdForPaidUserAndBackTwiceFallback() throws Exception {
        MainActivity home = TestHost.home().get();
        // With payed set to 1 the exit dialog hides its ad panel, and the negative button closes
        // it without finishing the home screen.
        Prefs.setInt("payed", 1);
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, exit.findViewById(R.id.native_ad_panel).getVisibility());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        String tip = home.getString(R.string.back_pressed_tip);
        // The first back shows the tip; after the 2100 ms sleep the next back counts as a first
        // press again, and only a third back right after it finishes the screen.
        ExitDialogHelper.handleBackPressed(home);
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the window uses the wall clock
        ShadowToast.reset();
        ExitDialogHelper.handleBackPressed(home); // too late: the tip again
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        ExitDialogHelper.handleBackPressed(home);
        assertTrue(home.isFinishing());
    }

    private static View fragmentView(MainActivity home, int id) {
        return home.getSupportFragmentManager().findFragmentById(id).getView();
    }

    private static RecyclerView recycler(MainActivity home, int id) {
        return (RecyclerView) fragmentView(home, id).findViewById(R.id.item_list);
    }

    /**
     * Waits until the list has laid out cells, since findViewHolderForAdapterPosition returns null
     * for a cell that is not laid out.
     */
    private static IntentForResult clickFirst(MainActivity home, int id) throws Exception {
        RecyclerView list = recycler(home, id);
        TestHost.await("list shown", () -> list.getChildCount() > 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private static Set<String> keys(List<Video> videos) {
        return videos.stream().map(v -> v.key).collect(Collectors.toSet());
    }

    /**
     * Reads the tags of the attached child views, so only cells on screen that hold a Video count.
     */
    private static Set<String> shown(RecyclerView list) {
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof Video) keys.add(((Video) tag).key);
        }
        return keys;
    }
}

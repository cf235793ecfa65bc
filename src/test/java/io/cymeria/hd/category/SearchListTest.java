/*
 * Tests for the categories screen reached from home: tapping a category or a tag fetches its
 * videos into ItemManager and then starts VideoListActivity with type, category or tag id, and
 * title extras. The grid also holds an ad cell taken from the server's list, and what it shows
 * depends on the "payed" preference. open() walks from home to this screen. next() waits for the
 * list start, which comes after the fetch, and consumes it.
 */
package io.cymeria.hd.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import io.cymeria.app.MainActivity;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.app.TestHost;
import io.cymeria.app.VideoListActivity;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.ui.FlowLayout;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchListTest extends TestHost {
    @Test
    public void categoryOrTagFetchesItsVideosAndOpensTheList() throws Exception {
        SearchListActivity search = open();
        GridView grid = (GridView) search.findViewById(R.id.category_list);
        assertEquals(4, grid.getChildCount()); // three categories and the server's ad cell
        assertEquals("City", ((TextView) grid.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // Position 1 is the City category.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent list = next(search);
        assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
        // Type 1 marks a category list; the category extra is the lowercase key and the title is
        // the display name.
        assertEquals(1, list.getIntExtra("type", -1));
        assertEquals("city", list.getStringExtra("category"));
        assertEquals("City", list.getStringExtra("title"));
        // The category's four videos are already in ItemManager by the time the list starts.
        assertEquals(4, ItemManager.getInstance().collectByCategory("city", null).size());

        FlowLayout tags = (FlowLayout) search.findViewById(R.id.fl_video_tag);
        // Six tag views; child 2 is rain.
        assertEquals(6, tags.getChildCount());
        TextView rain = (TextView) tags.getChildAt(2);
        assertEquals("rain", rain.getText().toString());
        rain.performClick();
        list = next(search);
        assertEquals(3, list.getIntExtra("type", -1));
        // Rain is sent as type 3 with tagId 3.
        assertEquals(3, list.getIntExtra("tagId", -1));
        assertEquals("rain", list.getStringExtra("title"));
        // A tag's videos go into the favorites list in the server's order.
        assertEquals(List.of("w06", "w02"), keys(ItemManager.getInstance().getFavorites()));
    }

    @Test
    public void serversAdEntryIsANativeAdCellEmptyForPaidUser() throws Exception {
        SearchListActivity search = open();
        GridView grid = (GridView) search.findViewById(R.id.category_list);
        // Position 2 holds the ad entry.
        View ad = grid.getChildAt(2);
        // The ad cell hides its category panel and shows the ad panels.
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.cate_panel).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.native_ad_panel).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.native_ad_panel_facebook).getVisibility());
        grid.performItemClick(ad, 2, 2); // an ad cell opens nothing
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(search).getNextStartedActivity());

        // A new search screen built after this reads the paid flag when it binds the grid.
        Prefs.setInt("payed", 1);
        search = Robolectric.buildActivity(SearchListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ad = ((GridView) search.findViewById(R.id.category_list)).getChildAt(2);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.native_ad_panel).getVisibility());
        // For a paid user the ad cell keeps native_ad_panel visible and hides the Facebook panel.
        assertEquals(View.INVISIBLE, ad.findViewById(R.id.native_ad_panel_facebook).getVisibility());
    }

    /** The user's way: splash, home, the categories button. */
    private static SearchListActivity open() throws Exception {
        MainActivity home = TestHost.home().get();
        home.findViewById(R.id.home_btn_category).performClick();
        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    private static Intent next(SearchListActivity search) throws Exception {
        // Waits because the list is started only after the fetch answers.
        TestHost.await("list screen", () -> shadowOf(search).peekNextStartedActivity() != null);
        return shadowOf(search).getNextStartedActivity();
    }

    private static List<String> keys(List<Video> videos) {
        return videos.stream().map(v -> v.key).collect(Collectors.toList());
    }
}

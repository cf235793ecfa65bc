/*
 * Robolectric tests that user actions are reported to analytics. Each check reads what the app
 * logged under the Facebook and Firebase tags and what the test server received. A helper pulls
 * out the single log line for an event and fails if the event was logged zero times or more than
 * once, so duplicate reporting is caught too. The tests cover opening a video, leaving the home
 * screen, picking a category and downloading a preview.
 */
package io.cymeria.hd.stats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import io.cymeria.app.*;
import io.cymeria.hd.category.SearchListActivity;
import io.cymeria.hd.model.*;
import io.cymeria.hd.preview.PreviewSlideActivity;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends TestHost {

    /** The one line the app handed to the Facebook logger (fb-appevents) or Firebase for an event. */
    private static String one(String tag, String event) {
        // A line matches when it is the bare event name, or the name followed by a space and its
        // parameters. So "video_enter" does not match a longer event whose name merely starts with
        // the same text.
        List<String> lines = ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg)
                .filter(m -> m.startsWith(event + " ") || m.equals(event)).collect(Collectors.toList());
        assertEquals(event + " in " + tag, 1, lines.size());
        return lines.get(0);
    }

    @Test
    public void userActionsReachAnalyticsWithVideoAndCategoryParams() throws Exception {
        ActivityController<MainActivity> home = TestHost.home();
        // Half a second of looper time is given so the home list has cells before the first one is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View cell = ((android.view.ViewGroup) home.get().findViewById(R.id.item_list)).getChildAt(0);
        // The clicked cell's tag is the Video it shows, and that video's fields are what the
        // logged parameters must match.
        Video video = (Video) cell.getTag();
        cell.performClick();
        assertEquals(PreviewSlideActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        for (String line : new String[] {one("fb-appevents", "video_enter"), one("firebase-analytics", "video_enter")}) {
            assertTrue(line, line.contains("title=" + video.title) && line.contains("category=" + video.category)
                    && line.contains("id=" + video.id) && line.contains("local=false"));
        }
        TestHost.await("video_enter on the server", () -> TestHost.server().events().stream().anyMatch(e ->
                e.optString("event").equals("video_enter") && e.optJSONObject("eventData").optString("title").equals(video.title)));

        home.get().onBackPressed();
        // Leaving the home screen logs the event with no parameters, so the whole line equals its
        // name.
        assertEquals("exit_show", one("fb-appevents", "exit_show"));
        one("firebase-analytics", "exit_show");

        home.get().findViewById(R.id.home_btn_category).performClick();
        Intent categories = shadowOf(home.get()).getNextStartedActivity();
        SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class, categories).setup().get();
        GridView grid = search.findViewById(R.id.category_list);
        int pos = 0;
        while (!(grid.getAdapter().getItem(pos) instanceof Category)) pos++;
        Category category = (Category) grid.getAdapter().getItem(pos);
        grid.performItemClick(null, pos, 0);
        assertTrue(one("fb-appevents", "category_show").contains("name=" + category.name));
        TestHost.await("category list", () -> shadowOf(search).getNextStartedActivity() != null);
    }

    @Test
    public void previewDownloadIsLoggedAgainstItsItem() throws Exception {
        TestHost.home();
        Video video = ItemManager.getInstance().getHottest().getFirst();
        // The preview is cached under the video key plus "_preview", but the download events below
        // are named with the plain video key after a '#'.
        String key = video.key + "_preview";
        VideoCache.getInstance().downloadVideo(key, video.previewUrl, 0);
        TestHost.await("preview", () -> VideoCache.getInstance().getProgress(key) == 100);
        String start = one("fb-appevents", "download_start#" + video.key);
        String finish = one("fb-appevents", "download_finish#" + video.key);
        assertTrue(start, start.contains("preview=true") && start.contains("title=" + video.title));
        // Only the finish event carries the elapsed time.
        assertTrue(finish, finish.contains("preview=true") && finish.contains("elapseMS="));
    }
}

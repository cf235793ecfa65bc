/*
 * Fetches the next batch of videos for the preview pager from one of four lists: newest, hottest,
 * tag and category. Each load method picks a paging key and sends the request. On success it
 * parses the array into new videos, drops those whose key already exists in the matching stored
 * list, hands the rest to the activity's appendItems and clears the pending list. The pending list
 * is shared by all four methods and is the only state kept between calls. Failures and raw data
 * are ignored, so a failed request is not retried.
 */
package io.cymeria.hd.preview;

import android.util.Log;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.net.ApiClient;

import java.util.LinkedList;

import org.json.JSONArray;

public class VideoListLoader {

    /**
     * May be finishing when a response arrives; each callback checks isFinishing before handing
     * items over.
     */
    private PreviewSlideActivity activity;
    /**
     * Holds the filtered videos of one response until appendItems runs, then is emptied; the
     * paging keys read it first.
     */
    private LinkedList<Video> pendingVideos = new LinkedList<Video>();
    private String category;


    /**
     * Package-private; the adapter builds one per pager with the category it was given, which only
     * loadCategoryVideos uses.
     */
    VideoListLoader(PreviewSlideActivity activity, String category) {
        this.activity = activity;
        this.category = category;
    }

    public void loadNewestVideos() {
        // Paging cursor is the last pending key, or the last key of the stored newest list
        // when nothing is pending or the key is null or empty.
        String key = ItemManager.lastKey(pendingVideos);

        if (key == null || key.isEmpty()) {
            key = ItemManager.lastKey(ItemManager.getInstance().getNewest());
        }

        ApiClient.getNewestWallpapers(key, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                // A missing body, or a body that prints as null, ends the call with no change.
                if (data == null || data.toString().equals("null"))
                    return;

                LinkedList<Video> videos = ItemManager.getInstance().getNewest();

                Log.i("lwp-videolistloader", "json data: " + data.toString());

                JSONArray json = (JSONArray) data;

                LinkedList<Video> newVideos = new LinkedList<Video>();
                // The offset given to loadAt is the stored list's size plus the pending count: 40
                // stored and none pending gives 40.
                ItemManager.getInstance().loadAt(json, newVideos, videos.size() + pendingVideos.size());

                // remove duplicate
                for (Video video : newVideos) {
                    // Duplicates are checked only against the stored list, not among the new items
                    // themselves.
                    Video existed = ItemManager.findByKey(video.key, videos);

                    // add to pending list
                    if (existed == null) {
                        // Kept in response order, and appendItems receives this same list.
                        pendingVideos.add(video);
                    }
                }

                // A null or finishing activity skips the hand-over, and the clear below then drops
                // the items.
                if (activity != null && !activity.isFinishing()) {
                    activity.appendItems(pendingVideos);
                }

                // Cleared whether or not the items were handed over.
                pendingVideos.clear();
            }

            @Override
            public void onRawData(byte[] rawData) {
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    /**
     * Same flow as loadNewestVideos, using the hottest list and getHotestWallpapers.
     */
    public void loadHottestVideos() {
        String key = ItemManager.lastKey(pendingVideos);

        if (key == null || key.isEmpty()) {
            key = ItemManager.lastKey(ItemManager.getInstance().getHottest());
        }

        ApiClient.getHotestWallpapers(key, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data == null || data.toString().equals("null"))
                    return;

                LinkedList<Video> videos = ItemManager.getInstance().getHottest();

                Log.i("lwp-videolistloader", "json data: " + data.toString());

                JSONArray json = (JSONArray) data;

                LinkedList<Video> newVideos = new LinkedList<Video>();
                ItemManager.getInstance().loadAt(json, newVideos, videos.size() + pendingVideos.size());

                for (Video video : newVideos) {
                    Video existed = ItemManager.findByKey(video.key, videos);

                    if (existed == null) {
                        pendingVideos.add(video);
                    }
                }

                if (activity != null && !activity.isFinishing()) {
                    activity.appendItems(pendingVideos);
                }

                pendingVideos.clear();
            }

            @Override
            public void onRawData(byte[] rawData) {
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    /**
     * Pages by the last key of the favorites list, requests with getHotestWallpapers, and checks
     * duplicates against favorites.
     */
    public void loadTagVideos() {
        String key = ItemManager.lastKey(pendingVideos);

        if (key == null || key.isEmpty()) {
            key = ItemManager.lastKey(ItemManager.getInstance().getFavorites());
        }

        ApiClient.getHotestWallpapers(key, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data == null || data.toString().equals("null"))
                    return;

                LinkedList<Video> videos = ItemManager.getInstance().getFavorites();

                Log.i("lwp-videolistloader", "json data: " + data.toString());

                JSONArray json = (JSONArray) data;

                LinkedList<Video> newVideos = new LinkedList<Video>();
                ItemManager.getInstance().loadAt(json, newVideos, videos.size() + pendingVideos.size());

                for (Video video : newVideos) {
                    Video existed = ItemManager.findByKey(video.key, videos);

                    if (existed == null) {
                        pendingVideos.add(video);
                    }
                }

                if (activity != null && !activity.isFinishing()) {
                    activity.appendItems(pendingVideos);
                }

                pendingVideos.clear();
            }

            @Override
            public void onRawData(byte[] rawData) {
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    /**
     * The category list is collected once for the paging key and again in the callback, so
     * duplicates are checked against the list as it stands when the response arrives.
     */
    public void loadCategoryVideos() {
        String key = ItemManager.lastKey(pendingVideos);

        if (key == null || key.isEmpty()) {
            key = ItemManager.lastKey(ItemManager.getInstance().collectByCategory(category, null));
        }

        ApiClient.getWallpaperByCategory(category, key, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data == null || data.toString().equals("null"))
                    return;

                LinkedList<Video> videos = ItemManager.getInstance().collectByCategory(category, null);

                Log.i("lwp-videolistloader", "json data: " + data.toString());

                JSONArray json = (JSONArray) data;

                LinkedList<Video> newVideos = new LinkedList<Video>();
                ItemManager.getInstance().loadAt(json, newVideos, videos.size() + pendingVideos.size());

                for (Video video : newVideos) {
                    Video existed = ItemManager.findByKey(video.key, videos);

                    if (existed == null) {
                        pendingVideos.add(video);
                    }
                }

                if (activity != null && !activity.isFinishing()) {
                    activity.appendItems(pendingVideos);
                }

                pendingVideos.clear();
            }

            @Override
            public void onRawData(byte[] rawData) {
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

}

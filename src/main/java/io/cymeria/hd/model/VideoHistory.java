/*
 * Keeps a history of videos in memory and mirrors each entry as JSON in a private
 * SharedPreferences file, keyed by video key. init reloads the list from that file. It keeps only
 * entries that parse and for which VideoCache returns a video path. add puts a new key into both
 * the list and the file, while find searches only the in-memory list.
 */
package io.cymeria.hd.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.cymeria.app.VideoCache;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoHistory {
    private static final VideoHistory instance = new VideoHistory();

    public static VideoHistory getInstance() {
        return instance;
    }

    public static final String PREF_HISOTRY_ITEMS = "lwp_app_video_history";

    private VideoHistory() {

    }

    private Context context = null;
    /**
     * add appends to the end; init fills the list in whatever order the getAll map yields.
     */
    private LinkedList<Video> items = new LinkedList<Video>();

    /**
     * Must run before add, remove or clear, since those use the stored context. Rebuilds the
     * list from preferences on every call.
     */
    public void init(Context context) {
        this.context = context;

        items.clear();
        SharedPreferences prefs = context.getSharedPreferences(PREF_HISOTRY_ITEMS, Context.MODE_PRIVATE);
        Map<String, ? > map = prefs.getAll();
        for (Object item : map.values()) {
            try {
                final JSONObject jsonData = new JSONObject(item.toString());
                final Video video = Video.parse(jsonData);
                // An entry with no cached video path is left out of the list but stays in
                // preferences.
                String vpath = video != null ? VideoCache.getInstance().getVideoPath(video.key) : null;
                if (video != null && vpath != null) {
                    items.add(video);
                }
            } catch (JSONException e) {
                Log.d("lwp-history", "load history item failed: " + e.getMessage());
            }
        }
    }

    public LinkedList<Video> getItems() {
        return items;
    }

    /**
     * Ignores null and any key already in the list, so each key appears at most once. The item is
     * listed in memory even when toJson fails and nothing is stored.
     */
    public void add(Video item) {
        if (item != null) {
            Video videoExists = find(item.key);
            if (videoExists != null) {
                return;
            }

            items.add(item);

            JSONObject json = item.toJson();
            if (json != null) {
                SharedPreferences prefs = context.getSharedPreferences(PREF_HISOTRY_ITEMS, Context.MODE_PRIVATE);
                // commit writes synchronously on the calling thread.
                prefs.edit().putString(item.key, json.toString()).commit();
            }
        }
    }
    /**
     * Deletes only the stored entry; the in-memory list keeps the video until the next init.
     */
    public void remove(String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_HISOTRY_ITEMS, Context.MODE_PRIVATE);
        prefs.edit().remove(key).commit();
    }

    /**
     * Returns the first item whose key equals the argument, or null. Items with a null key are
     * skipped.
     */
    public Video find(String key) {
        Video video = null;
        for (Video item : items) {
            if (item.key != null && item.key.equals(key)) {
                video = item;
                break;
            }
        }
        return video;
    }
    public void clear() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_HISOTRY_ITEMS, Context.MODE_PRIVATE);
        // apply writes in the background, unlike the commit calls in add and remove.
        prefs.edit().clear().apply();
        items.clear();
    }
}

/*
 * Describes one video, built either from server JSON or by the local media scan, and formats its
 * size and duration for display. parse fills it from JSON with fallbacks for optional keys. toJson
 * writes back a subset of keys that parse can read again, which is how VideoHistory stores
 * entries. That round trip fails if a required string such as thumbUrl is null, because org.json
 * drops keys put with a null value. Two videos are equal when their keys match.
 */
package io.cymeria.hd.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {

    public String id;
    public String key;
    public String previewKey;
    public String category;
    public String videoUrl;
    public String previewUrl;
    public String preview2Url;
    public String thumbUrl;
    public String title;
    public String description;
    public int size;
    public String pixels;
    public int score;
    public ArrayList<TagList> tags;
    public boolean hasAudio = true;
    public int duration = 0;

    public boolean flagged = false;
    public int rank = 0;
    public boolean local = false;
    /**
     * The constructor replaces this 1.0 with 2.3, so every new Video starts at 2.3.
     */
    public float scale = 1.0f;

    public Video() {
        scale = 2.3f;
    }

    /**
     * Divides by 1024 step by step, reusing rsize in the else-if tests. Examples: 1536 gives
     * 1.50K, and 5242880 gives 5.00M after two divisions.
     */
    public String getSizeText() {
        String result = null;
        float rsize = size;
        if (rsize < 1024.0f) {
            result = String.format("%.2fB", rsize);
        }else if ((rsize /= 1024.0f) < 1024.0f) {
            result = String.format("%.2fK", rsize);
        }else if ((rsize /= 1024.0f) < 1024.0f) {
            result = String.format("%.2fM", rsize);
        }else {
            result = String.format("%.2fG", rsize / 1024.0f);
        }
        return result;
    }

    /**
     * duration is in whole seconds. Example: 3725 gives seconds 5 and minutes 62, so the result is
     * 01:02:05, while 125 gives 02:05.
     */
    public String getDurationText() {
        String result = null;
        int seconds = duration % 60;
        int minutes = duration / 60;
        if (minutes >= 60) {
            int restMinutes = minutes % 60;
            result = String.format("%02d:%02d:%02d", minutes / 60, restMinutes, seconds);
        }else {
            result = String.format("%02d:%02d", minutes, seconds);
        }
        return result;
    }

    /**
     * Returns null for null input, or when any required key (key, cate, video, thumb, title, size,
     * pixels) or a tag's id or tag is missing or mistyped. In that case both the error and the raw
     * JSON are logged.
     */
    public static Video parse(JSONObject json) {
        Video video = null;
        if (json != null) {
            video = new Video();
            try {
                // optString gives an empty string for a missing id, so id is never null after a
                // successful parse.
                video.id = json.optString("id");
                video.key = json.getString("key");
                // Derived, not read from the JSON: key abc gives preview key abc_preview.
                video.previewKey = video.key + "_preview";
                video.category = json.getString("cate");
                video.videoUrl = json.getString("video");
                if (json.has("preview")) {
                    video.previewUrl = json.getString("preview");
                }else {
                    video.previewUrl = video.videoUrl;
                }
                if (json.has("preview2")) {
                    video.preview2Url = json.getString("preview2");
                }
                video.thumbUrl = json.getString("thumb");
                video.title = json.getString("title");
                if (json.has("desc")) {
                    video.description = json.getString("desc");
                }else {
                    video.description = video.title;
                }
                video.size = json.getInt("size");
                video.pixels = json.getString("pixels");
                if (json.has("hasAudio"))
                    video.hasAudio = json.getInt("hasAudio") == 1 ? true : false;
                if (json.has("duration")) {
                    int duration = json.getInt("duration");
                    // The server sends milliseconds; 90500 becomes 90 seconds.
                    video.duration = duration / 1000;
                }
                if (json.has("tags")){
                    video.tags = new ArrayList<TagList>();
                    JSONArray jsonArray = json.getJSONArray("tags");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        TagList taglist = new TagList();
                        taglist.id = jsonObject.getInt("id");
                        taglist.tag = jsonObject.getString("tag");
                        video.tags.add(taglist);
                    }
                }
                if (json.has("score")) {
                    video.score = json.getInt("score");
                }
            }catch (JSONException e) {
                Log.e("lwp-video", "video info exception:" + e.getMessage());
                Log.e("lwp-video", "bad vedio info:" + json.toString());
                video = null;
            }
        }

        return video;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("cate", category);
            json.put("video", videoUrl);
            json.put("thumb", thumbUrl);
            json.put("title", title);
            json.put("desc", description);
            json.put("size", size);
            json.put("pixels", pixels);
        }catch (JSONException e) {
            Log.d("lwp-video", "create video json data failed: " + e.getMessage());
            json = null;
        }

        return json;
    }


    @Override
    public boolean equals(Object o) {
        // Equality rests on key alone, so list methods such as contains match by key. This
        // object's key must be non-null.
        return (o instanceof Video) && key.equals(((Video)o).key);
    }

    @Override
    public String toString() {
        return String.format("[%s][%s] %s", getClass().getSimpleName(), key, title);
    }
}

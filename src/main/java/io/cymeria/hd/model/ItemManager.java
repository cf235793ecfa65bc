/*
 * Holds the app-wide video catalogue as a singleton. It keeps a master list of Video items with no
 * repeated key, plus category, favourite, hottest and newest lists whose getters return the live
 * lists for callers to fill. Loading parses JSON arrays into Videos and merges them into the
 * master list. It can also copy them into a caller's list and insert ad items where the JSON marks
 * them. The master list is then searched by key, category or flag.
 */
package io.cymeria.hd.model;

import io.cymeria.app.AppUtils;
import io.cymeria.app.ImageCache;
import io.cymeria.app.Prefs;
import io.cymeria.hd.stats.AdItemFactory;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemManager {
    private static final ItemManager INSTANCE = new ItemManager();

    private LinkedList<Category> categories = new LinkedList<>();
    private LinkedList<Video> favorites = new LinkedList<>();
    private LinkedList<Video> items = new LinkedList<>();
    private LinkedList<Video> hottest = new LinkedList<>();
    private LinkedList<Video> newest = new LinkedList<>();

    public static ItemManager getInstance() {
        return INSTANCE;
    }

    private ItemManager() {}

    public void load(JSONArray items, LinkedList<Video> out) {
        loadAt(items, out, 0);
    }

    /**
     * startIndex is the position of the first JSON entry within the caller's whole feed, so ad
     * items get an absolute position of startIndex + i.
     */
    public void loadAt(JSONArray jsonItems, LinkedList<Video> out, int startIndex) {
        // When the payed preference is 1, entries lacking key or video are dropped first, so no ad
        // items are created and i counts positions in the filtered array.
        if (Prefs.getInt("payed") == 1) {
            jsonItems = ItemManager.filterVideos(jsonItems);
        }
        for (int i = 0; i < jsonItems.length(); i++) {
            try {
                JSONObject itemJson = jsonItems.getJSONObject(i);
                if (itemJson.has("key")) {
                    if (itemJson.has("video")) {
                        Video item = Video.parse(itemJson);

                        if ((startIndex + i) % 4 == 3) {

                        }

                        // A key seen before keeps its first Video object and only its flagged
                        // value is refreshed; the thumbnail is requested only for new keys. The
                        // caller's list gets the newly parsed object unless its key is already
                        // there.
                        Video existing = findByKey(item.key);
                        if (existing == null) {
                            this.items.add(item);
                            ImageCache.getInstance().loadImage(item.thumbUrl, item.key, false, 0);
                        } else {
                            existing.flagged = item.flagged;
                        }
                        if (out != null && ItemManager.findByKey(item.key, out) == null) {
                            out.add(item);
                        }
                    } else {
                        // Entries with a key but no video are ad slots; only type facebook
                        // produces an item, and it goes only into the caller's list, not the
                        // master list.
                        String key = itemJson.getString("key");
                        if (itemJson.optString("type").equals("facebook")) {
                            Video adVideo = AdItemFactory.createAdItem(AppUtils.appContext, key, startIndex + i);
                            if (out != null) {
                                out.add(adVideo);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed entry is skipped and the loop moves on to the next index.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void load(JSONArray jsonItems) {
        load(jsonItems, null);
    }

    /**
     * Returns a new array; entries that are not objects throw and are skipped.
     */
    public static JSONArray filterVideos(JSONArray in) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            try {
                JSONObject itemJson = in.getJSONObject(i);
                if (itemJson.has("key") && itemJson.has("video")) {
                    out.put(itemJson);
                }
            } catch (Exception e) {
                continue;
            }
        }

        return out;
    }

    /**
     * After a removal the loop steps i back and shrinks count, so the element that shifted into
     * slot i is checked next; e.g. urls [a, null, null, b] leave [a, b].
     */
    public static void removeInvalid(LinkedList<Video> items) {
        int count = items.size();
        int i;
        for (i = 0; i < count; i++) {
            Video item = items.get(i);
            if (item.videoUrl == null) {
                items.remove(item);
                count--;
                i--;
            }
        }
    }

    public void add(Video video) {
        // Rejects null, an equal object already present, and any video whose key matches one in
        // the master list.
        if (video != null && !items.contains(video) && findByKey(video.key) == null) {
            items.add(video);
        }
    }

    public void loadCategories(JSONArray jsonCategories) {
        for (int i = 0; i < jsonCategories.length(); i++) {
            try {
                JSONObject json = jsonCategories.getJSONObject(i);
                Category item = Category.parse(json);
                // An entry with no id or name is a native-ad cell, kept as a null entry.
                if (item == null) {
                    categories.add(null);
                } else if (findCategory(item.id) == null) {
                    categories.add(item);
                    ImageCache.getInstance().loadImage(item.imageUrl, item.getKey(), true, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Video findByKey(String key) {
        return findByKey(key, items);
    }

    /**
     * Returns the first match by key; a null key finds nothing, because item keys are null-checked
     * and equals(null) is false.
     */
    public static Video findByKey(String key, LinkedList<Video> items) {
        for (Video item : items) {
            if (item.key != null && item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public Category findCategory(int id) {
        for (Category item : categories) {
            // Null ad cells in the list are passed over.
            if (item != null && item.id == id) {
                return item;
            }
        }
        return null;
    }

    public LinkedList<Category> getCategories() { return categories; }

    public LinkedList<Video> getHottest() {
        return hottest;
    }

    public LinkedList<Video> getNewest() {
        return newest;
    }

    public LinkedList<Video> getFavorites() {
        return favorites;
    }

    /**
     * Appends to out without clearing it, so calling again with the same list repeats entries; a
     * null out starts a fresh list.
     */
    public LinkedList<Video> collectByCategory(String category, LinkedList<Video> out) {
        if (out == null) out = new LinkedList<>();
        for (Video item : items) {
            if (item.category != null && item.category.equals(category)) {
                out.add(item);
            }
        }
        return out;
    }

    public LinkedList<Video> collectFlagged(LinkedList<Video> out) {
        if (out == null) out = new LinkedList<>();
        for (Video item : items) {
            if (item.flagged) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Walks from the end and returns the key of the last item with rank 0; an empty list, or one
     * with no rank-0 item, gives the empty string.
     */
    public static String lastKey(LinkedList<Video> items) {
        if (!items.isEmpty()) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Video last = items.get(i);
                if (last.rank == 0) {
                    return last.key;
                }
            }
            return "";
        }
        return "";
    }

    /**
     * favorites is left intact; only the loaded feed lists and categories are emptied.
     */
    public void clear() {
        items.clear();
        hottest.clear();
        newest.clear();
        categories.clear();
    }
}

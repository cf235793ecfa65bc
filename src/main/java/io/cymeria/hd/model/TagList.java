/*
 * Keeps a singleton list of tags parsed from JSON, each held as a TagList object with an id and
 * tag text, so the class is both the container and its entries. Loading removes any entry with the
 * same tag text, so the newest entry for a tag wins and moves to the end.
 */
package io.cymeria.hd.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagList {
    private static final TagList INSTANCE = new TagList();

    public int id;
    public String tag;

    private ArrayList<TagList> arrTag = new ArrayList<>();

    public static TagList getInstance() { return INSTANCE; }

    public void load(JSONArray jsonTag) {
        // The try wraps the whole loop, so a malformed entry stops loading and keeps the entries
        // added before it.
        try {
            for (int i = 0; i < jsonTag.length(); i++) {
                TagList item = new TagList();

                JSONObject json = jsonTag.getJSONObject(i);
                int id = json.getInt("id");
                String name = json.getString("tag");

                item.id = id;
                item.tag = name;

                for (Iterator<TagList> iterator = arrTag.iterator(); iterator.hasNext(); ) {
                    if (iterator.next().tag.equals(name)) {
                        iterator.remove();
                    }
                }

                arrTag.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<TagList> getTags() { return arrTag; }
    public void clear() { arrTag.clear(); }
}

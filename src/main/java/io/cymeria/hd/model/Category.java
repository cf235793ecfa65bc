/*
 * Turns one server JSON object into a Category, filling the display name from the name and the
 * image from a fixed cover list when those keys are absent. It also builds a key string from the
 * name. parse returns null for null input, or when id or name is missing or has the wrong type.
 */
package io.cymeria.hd.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    private static final String[] coverUrls = new String[] {
        "http://assets.example/test_livewallpapper/cate/cate_1.png",
        "http://assets.example/test_livewallpapper/cate/cate_2.png",
        "http://assets.example/test_livewallpapper/cate/cate_3.png",
        "http://assets.example/test_livewallpapper/cate/cate_4.png"
    };

    public int id;
    public String name;
    public String displayName;
    public String imageUrl;

    static Category parse(JSONObject json) {
        Category category = null;
        if (json != null) {
            category = new Category();
            try {
                category.id = json.getInt("id");
                category.name = json.getString("name");
                if (json.has("display")) {
                    category.displayName = json.getString("display");
                }else {
                    category.displayName = category.name;
                }
                // Example: with no image key and id 6, the cover index is 6 % 4 = 2, so the third
                // cover is used.
                if (json.has("image")) {
                    category.imageUrl = json.getString("image");
                }else {
                    // fall back to a default cover picked by id
                    category.imageUrl = coverUrls[category.id % coverUrls.length];
                }
            }catch (JSONException e) {
                e.printStackTrace();

                // Any JSONException discards the half-filled object, so callers get either a
                // complete Category or null.
                category = null;
            }
        }

        return category;
    }

    /**
     * Example: name sky gives category_sky; a null name gives category_null, because String.format
     * writes null as that text.
     */
    public String getKey() {
        return String.format("category_%s", name);
    }
}

/*
 * Keeps cached videos and tags in memory, each in a HashMap keyed by the object's own getKey(). A
 * put with a key that is already stored replaces the earlier entry.
 */
package io.cymeria.hd.billing.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoTagStore {

    Map<String,CachedVideo> videos = new HashMap<String,CachedVideo>();
    Map<String,CachedTag> tags = new HashMap<String,CachedTag>();

    VideoTagStore() {
    }

    public CachedVideo getVideo(String key) { return videos.get(key); }
    public CachedTag getTag(String key) { return tags.get(key); }

    public boolean hasTag(String key) { return tags.containsKey(key); }
    public boolean hasVideo(String key) { return videos.containsKey(key); }

    /**
     * Scans every stored tag and returns a new list of the keys whose category equals the
     * argument. The list is empty when nothing matches, and its order follows HashMap iteration,
     * so it is unspecified.
     */
    List<String> listTagKeys(String category) {
        List<String> results = new ArrayList<String>();
        for (CachedTag tag : tags.values()) {
            if (tag.getCategory().equals(category)) {
                results.add(tag.getKey());
            }
        }
        return results;
    }

    void putVideo(CachedVideo video) {
        videos.put(video.getKey(), video);
    }

    void putTag(CachedTag tag) {
        tags.put(tag.getKey(), tag);
    }
}

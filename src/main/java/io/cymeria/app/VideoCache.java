/*
 * Tracks video downloads by key. downloadVideo starts an ApiClient download into the video_cache
 * folder, reports progress and completion to registered listeners, logs analytics and retries
 * failures after a delay. pathMap and progressMap hold the shared state. Removing a key from
 * pathMap is how a running download gets cancelled, because the listener's isCancelled checks for
 * it. getVideoPath and markCached let callers adopt files already on disk.
 */
package io.cymeria.app;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.model.VideoHistory;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.stats.Analytics;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * In pathMap, a missing key means unknown, null means downloading, and any other value is a file
 * path. progressMap holds 0 to 100.
 */
public class VideoCache {

    private static final VideoCache INSTANCE = new VideoCache();
    /**
     * Listeners are notified in registration order, and a listener is added only once.
     */
    private LinkedList<VideoCacheListener> listeners = new LinkedList<VideoCacheListener>();

    private Context context = null;
    /**
     * Built with the instance, so retries run on the looper of the thread that first loads the
     * class.
     */
    private Handler handler = new Handler();

    private HashMap<String, String> pathMap = new HashMap<String, String>();
    private HashMap<String, Integer> progressMap = new HashMap<String, Integer>();

    /**
     * Zero-length array used only as a monitor around removal, clearing and the isCancelled check.
     */
    private byte[] lock = new byte[0];

    public static VideoCache getInstance() {
        return INSTANCE;
    }

    private VideoCache() {

    }

    public void addListener(VideoCacheListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(VideoCacheListener listener) {
        listeners.remove(listener);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void downloadVideo(final String key, final String url, final int retryCount) {
        // Calls with retryCount 0 through 5 proceed, giving at most six attempts spaced 5 seconds
        // apart.
        if (retryCount > 5) {
            return;
        }

        if (isDownloading(key)) {
            return;
        }

        String existPath = pathMap.get(key);
        if (existPath != null && new File(existPath).exists()) {
            return;
        }

        // Marking the key with null before the asynchronous download begins makes repeat calls
        // return at isDownloading, and listeners see progress 0 immediately.
        pathMap.put(key, null);
        progressMap.put(key, new Integer(0));
        notifyProgress(key, 0);

        final long startTime = System.currentTimeMillis();
        // A _preview suffix marks a preview clip; e.g. key abc_preview gives baseKey abc and a
        // preview flag of true for analytics.
        final String baseKey = key.replace("_preview", "");
        Analytics.logDownloadStart(ItemManager.getInstance().findByKey(baseKey),
                key.endsWith("_preview"));

        ApiClient.download(url, getCachePath(key), new ApiClient.DownloadListener() {

            @Override
            public void onComplete(String path) {
                pathMap.put(key, path);
                progressMap.put(key, new Integer(100));

                // The time from the call to completion, in milliseconds, goes to the finish event.
                final long finishTime = System.currentTimeMillis();
                Analytics.logDownloadFinish(ItemManager.getInstance().findByKey(baseKey),
                        key.endsWith("_preview"),
                        finishTime - startTime);

                notifyDownloaded(key, path);
            }

            @Override
            public void onFailed() {
                // Both entries are cleared so the retry starts from the unknown state instead of
                // being blocked as downloading.
                pathMap.remove(key);
                progressMap.remove(key);
                Log.e("lwp-vediocache", "retry cnt: " + (retryCount + 1));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadVideo(key, url, retryCount + 1);
                    }
                }, 5000);
            }

            @Override
            public void onProgress(int progress) {
                Log.d("lwp-vediocache", "download progress: " + progress);
                notifyProgress(key, progress);
            }

            @Override
            public void onCancelled() {
                pathMap.remove(key);
                progressMap.remove(key);
            }

            @Override
            public boolean isCancelled() {
                // True once removeFromCache or clearCache has dropped the key; this is the only
                // way the listener reports a cancel.
                boolean result = false;

                synchronized (lock) {
                    result = !pathMap.containsKey(key);
                }

                return result;
            }
        });
    }

    /**
     * Dropping the key cancels an in-flight download through isCancelled, and later lookups fall
     * back to the disk check in getVideoPath.
     */
    public void removeFromCache(String key) {
        synchronized (lock) {
            pathMap.remove(key);
            progressMap.remove(key);
        }
    }

    /**
     * Records the path and full progress without checking that the file exists.
     */
    public void markCached(String key, String path) {
        pathMap.put(key, path);
        progressMap.put(key, new Integer(100));
    }

    public boolean isDownloading(String key) {
        if (pathMap.containsKey(key)) {
            String path = pathMap.get(key);
            return path == null;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 for unknown keys, so callers cannot tell an unknown key from a download that has
     * just started.
     */
    public int getProgress(String key) {
        if (progressMap.containsKey(key)) {
            Integer p = progressMap.get(key);
            if (p != null) {
                return p.intValue();
            }
        }

        return 0;
    }

    /**
     * Stores the value before notifying, so getProgress matches what listeners were last told.
     */
    private void notifyProgress(String key, int progress) {
        progressMap.put(key, new Integer(progress));
        for (VideoCacheListener l : listeners) {
            l.onProgress(key, progress);
        }
    }

    private void notifyDownloaded(String key, String path) {
        for (VideoCacheListener l : listeners) {
            l.onDownloaded(key, path);
        }

        // After the listeners run, the video found under the full key is added to VideoHistory.
        Video video = ItemManager.getInstance().findByKey(key);
        VideoHistory.getInstance().add(video);
    }

    /**
     * An unknown or downloading key falls back to the file named key in video_cache, and a missing
     * file gives null. An existing file is adopted with progress 100 only if the key is not
     * already tracked.
     */
    public String getVideoPath(String key) {
        String path = pathMap.get(key);
        if (path == null) {
            path = getCachePath(key);
        }

        if (!new File(path).exists()) {
            path = null;
        } else {
            if (!pathMap.containsKey(key)) {
                pathMap.put(key, path);
                progressMap.put(key, new Integer(100));
            }
        }

        return path;
    }

    /**
     * Returns null only when the storage path comes back null or empty.
     */
    public String getCachePath(String key) {
        String parent = AppUtils.getStoragePath("video_cache");
        if (parent == null || parent.length() <= 0) {
            return null;
        }
        return new File(parent, key).getAbsolutePath();
    }

    public interface VideoCacheListener {
        void onProgress(String key, int progress);
        void onDownloaded(String key, String path);
    }

    /**
     * Clears only the in-memory state: files on disk stay, and any running download sees itself
     * cancelled.
     */
    public void clearCache() {
        synchronized (lock) {
            pathMap.clear();
            progressMap.clear();
        }
    }
}

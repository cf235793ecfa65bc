/*
 * Keeps an in-memory map from image keys to downloaded file paths under the thumb_cache folder. It
 * starts downloads through ApiClient, retries failures and tells registered listeners when a file
 * arrives. A key mapped to null means a download is in flight, and loadImage, isDownloading and
 * getCachedPath all read that shared map.
 */
package io.cymeria.app;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.cymeria.hd.net.ApiClient;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class ImageCache {

    private static final ImageCache INSTANCE = new ImageCache();
    private Context context = null;
    /**
     * Created together with INSTANCE, so it posts retries to the looper of the thread that first
     * loads this class.
     */
    private Handler handler = new Handler();

    private HashMap<String, String> pathMap = new HashMap<>();
    LinkedList<ImageCacheListener> listeners = new LinkedList<>();

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    private ImageCache() {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void loadImage(final String key, final String filename, final boolean forceDownload, final int retryCount) {
        // Calls with retryCount 0 through 5 proceed, so a key gets at most six attempts, spaced 5
        // seconds apart by onFailed.
        if (retryCount > 5) {
            return;
        }

        if (isDownloading(key)) {
            return;
        }

        // A recorded path is trusted only while its file still exists; once the file is deleted,
        // the download can run again.
        String existPath = pathMap.get(key);
        if (existPath != null && new File(existPath).exists()) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        String newPath = getCachePath(filename);
        // key is passed to ApiClient.download as the source, and filename names the local file. An
        // existing file is reused without downloading unless forceDownload is set. The null entry
        // marks the key as downloading until a callback replaces or removes it.
        if (forceDownload || !new File(newPath).exists()) {
            pathMap.put(key, null);
            ApiClient.download(key, newPath, new ApiClient.DownloadListener() {
                @Override
                public void onComplete(String path) {
                    pathMap.put(key, path);
                    notifyListeners(key, path);
                }

                @Override
                public void onFailed() {
                    // Removing the entry clears the downloading mark, so isDownloading does not
                    // block the delayed retry.
                    pathMap.remove(key);
                    Log.e("lwp-ImageCache", "retry cnt: " + (retryCount + 1));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadImage(key, filename, forceDownload, retryCount + 1);
                        }
                    }, 5000);
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onCancelled() {
                    pathMap.remove(key);
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        } else {
            pathMap.put(key, newPath);
        }
    }

    /**
     * Stores key as its own path value: isDownloading then reports false, and loadImage skips
     * downloading only if a file exists at a path equal to key.
     */
    public void markCached(String key) {
        if (key != null) {
            pathMap.put(key, key);
        }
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
     * Falls back to the cache file for filename when the key is unknown or still downloading, and
     * returns null if no file exists there. A found file is recorded only for keys not yet in the
     * map, so a downloading mark is kept.
     */
    public String getCachedPath(String key, String filename) {
        String path = pathMap.get(key);
        if (path == null) {
            path = getCachePath(filename);
        }

        if (!new File(path).exists()) {
            path = null;
        } else {
            if (!pathMap.containsKey(key)) {
                pathMap.put(key, path);
            }
        }

        return path;
    }

    public String getCachePath(String filename) {
        String parent = AppUtils.getStoragePath("thumb_cache");
        return new File(parent, filename).getAbsolutePath();
    }

    private void notifyListeners(String key, String path) {
        for (ImageCacheListener l : listeners) {
            l.onImageLoaded(key, path);
        }
    }

    public void addListener(ImageCacheListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ImageCacheListener listener) {
        listeners.remove(listener);
    }

    public interface ImageCacheListener {
        void onImageLoaded(String key, String path);
    }
}

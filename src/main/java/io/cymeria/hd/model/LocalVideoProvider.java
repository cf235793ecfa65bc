/*
 * Scans the device media store for videos, turns each into a local Video, and hands each one to a
 * Handler in its own message. The singleton keeps a Context that setContext must supply before
 * scan, since both queries go through it. loadAsync runs scan on a new thread. Each accepted video
 * is registered with VideoCache under its keys and given a thumbnail path: either the media
 * store's existing file, or a JPEG that createThumbnail's bitmap is written to. The videos list is
 * only returned and cleared here; scan reports its results through messages.
 */
package io.cymeria.hd.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import io.cymeria.app.AppUtils;
import io.cymeria.app.ImageCache;
import io.cymeria.app.VideoCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class LocalVideoProvider {
    private static final LocalVideoProvider instance = new LocalVideoProvider();

    public static LocalVideoProvider getInstance() {
        return instance;
    }

    /**
     * Null until setContext is called; scan dereferences it.
     */
    private Context context = null;
    /**
     * scan looks up every column by name, so each column it reads must be listed here.
     */
    private final String[] videoProjection = {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.TITLE,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.DESCRIPTION,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.WIDTH,
        MediaStore.Video.Media.HEIGHT,
        MediaStore.Video.Media.DURATION
    };
    private final String[] thumbProjection = {
        MediaStore.Video.Thumbnails.DATA
    };

    private LocalVideoProvider() {

    }

    /**
     * getVideos returns this same list, so callers share it and see clear take effect.
     */
    private LinkedList<Video> videos = new LinkedList<Video>();

    public void setContext(Context context) {
        this.context = context;
    }
    public LinkedList<Video> getVideos() {
        return videos;
    }

    /**
     * Returns immediately; scan's results arrive as messages processed on the Handler's own
     * thread.
     */
    public void loadAsync(final Handler handler) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                scan(handler);
            }
        }).start();
    }

    public void scan(Handler handler) {
        // Newest first by date taken. The cursor may be null; the loop condition and the final
        // close both check for that.
        Cursor videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null,  null, "datetaken DESC");
        String savePath = AppUtils.getStoragePath(null);
        while (videoCursor != null && videoCursor.moveToNext()) {
            try {
                long  id          = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                String videoPath  = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                String title      = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                String fileName   = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                String desc       = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION));
                int size        = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                int width       = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                int height      = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                // Stored in milliseconds; integer division gives whole seconds, so 125999 becomes
                // 125.
                long duration     = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;

                // Skips files under the app storage path and display names starting with local_. A
                // null display name passes the name test.
                if (!videoPath.startsWith(savePath) && (fileName == null || !fileName.startsWith("local_"))) {
                    if (title == null) title = fileName;
                    if (desc == null) desc = title;
                    Video video = new Video();
                    video.local = true;
                    // Example: id 42 and file name clip.mp4 give key local_42_clip.mp4. The
                    // preview uses the same key and the same file path.
                    video.key = String.format("local_%d_%s", id, fileName);
                    video.previewKey = video.key;
                    video.category = "";
                    video.videoUrl = videoPath;
                    video.previewUrl = videoPath;
                    video.title = title;
                    video.description = desc;
                    video.size = size;
                    video.pixels = String.format("%dx%d", width, height);
                    video.duration = (int)duration;

                    // Both keys are registered in VideoCache against the same file path.
                    VideoCache.getInstance().markCached(video.key, video.videoUrl);
                    VideoCache.getInstance().markCached(video.previewKey, video.previewUrl);

                    String imageData = null;
                    boolean thumbReady = false;
                    // Looks up a stored thumbnail for this video id. The result decides whether a
                    // new thumbnail is written, and where.
                    Cursor thumb = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, "video_id=" + id, null, null);
                    if (thumb.moveToFirst()) {
                        imageData = thumb.getString(thumb.getColumnIndex(MediaStore.Video.Thumbnails.DATA));

                        File thumbFile = new File(imageData);
                        if (thumbFile.exists()) {
                            // thumbnail is ready
                            thumbReady = true;
                        }else if (thumbFile.canWrite()) {
                            // thumbnail is missing, it will be written to its old path
                        }else {
                            imageData = null;   // use the image cache path instead
                        }
                    }
                    thumb.close();
                    // Runs when no existing thumbnail file was found. It writes a JPEG at quality
                    // 80 to the store path if that path is writable, and otherwise to the image
                    // cache path for the video key.
                    if (!thumbReady) {
                        try {
                            Bitmap bmp = createThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                            if (bmp == null) {
                                Log.w("lwp-localvideoprovider", "create video cache failed!~, video: " + video.key);
                            }else {
                                String thumbPath = imageData;
                                if (thumbPath == null) {
                                    thumbPath = ImageCache.getInstance().getCachePath(video.key);
                                }
                                // The image cache's folder exists only once an image was downloaded.
                                new File(thumbPath).getParentFile().mkdirs();
                                FileOutputStream out = new FileOutputStream(thumbPath);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                out.close();
                                imageData = thumbPath;
                                bmp.recycle();
                            }
                        }catch (Exception err) {
                            Log.d("lwp-localvideoprovider", "create video thumbnail image failed! " + err.getMessage());
                        }
                    }
                    // May be null when no thumbnail exists and creation failed; it is still passed
                    // to markCached.
                    video.thumbUrl = imageData;

                    ImageCache.getInstance().markCached(video.thumbUrl);

                    // Each accepted video goes out as a separate message, with what set to 10001
                    // and the Video as obj.
                    final Message message = new Message();
                    message.what = 10001;
                    message.obj = video;
                    handler.sendMessage(message);
                }
            }catch(Exception err) {
                Log.d("lwp-localvideoprovider", "read local video failed!~");
            }
        }
        if (videoCursor != null) videoCursor.close();

    }

    /**
     * Grabs one frame with MediaMetadataRetriever and sizes it by kind. MINI_KIND is scaled so its
     * longer side is at most 512. MICRO_KIND is center-cropped to 96x96. Other kinds are returned
     * as extracted. Failures while extracting yield null instead of an exception, and the finally
     * block releases the retriever on every path.
     */
    public static Bitmap createThumbnail(final String path, final int type) throws IOException {
        // frame position: 3 seconds, in microseconds
        final long timeUs = 3L * 1000L * 1000L;
        Bitmap bmp = null;

        // first just extract frame
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);

            // Missing duration metadata makes parseInt throw a NumberFormatException; the catch
            // below absorbs it, and the method returns null.
            int durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Compares milliseconds: timeUs / 1000 is 3000, so a 3000 ms clip takes the else
            // branch, where -1 lets the retriever choose a representative frame.
            if (durationMs > timeUs / 1000) {
                // videos longer than 3 seconds use the frame at 3 seconds
                bmp = retriever.getFrameAtTime(timeUs);
            }else {
                bmp = retriever.getFrameAtTime(-1);
            }
        }catch (final IllegalArgumentException ex) {
        }catch (final RuntimeException ex) {
        }catch (final Exception ex) {
        }finally {
            try {
                retriever.release();
            }catch (final RuntimeException ex) {
            }
        }

        // then format bmp
        if (bmp == null) {
            bmp = null;
        }else if (type == MediaStore.Video.Thumbnails.MINI_KIND) {
            int ow = bmp.getWidth();
            int oh = bmp.getHeight();
            // Example: a 1920x1080 frame has omax 1920, so scale is 512/1920 ≈ 0.2667, giving
            // 512x288. A frame whose longer side is 512 or less is left unscaled.
            int omax = Math.max(ow, oh);
            if (omax > 512) {
                float scale = 512.0f / omax;
                int w = Math.round(scale * ow);
                int h = Math.round(scale * oh);
                bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            }
        }else if (type == MediaStore.Video.Thumbnails.MICRO_KIND) {
            // OPTIONS_RECYCLE_INPUT frees the extracted frame after cropping, so only the returned
            // bitmap stays usable.
            bmp = ThumbnailUtils.extractThumbnail(bmp, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        return bmp;
    }

    public void clear() {

        videos.clear();

    }
}

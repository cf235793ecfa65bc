/*
 * Builds the pages of the swipeable preview, one for each video in the shared list.
 * instantiateItem reuses a view from the pool that destroyItem fills, or inflates a new one. It
 * then binds the video's info, thumbnail, download state, tags and buttons, and sets the view id
 * to the page index, which the page listener matches. Each bound page gets its own download
 * listener and, when the thumbnail is not cached yet, an image callback. Both are kept in the
 * page's holder and unregistered when the page is destroyed or the adapter released. Near the end
 * of the list, it asks the loader for more videos according to mode.
 */
package io.cymeria.hd.preview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.cymeria.app.AppUtils;
import io.cymeria.app.BitmapBlurer;
import io.cymeria.app.ImageCache;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.app.VideoCache;
import io.cymeria.app.VideoListActivity;
import io.cymeria.hd.model.DownloadHistory;
import io.cymeria.hd.model.ItemManager;
import io.cymeria.hd.model.TagList;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.ui.FlowLayout;
import io.cymeria.hd.ui.LoadingDialog;

import java.util.LinkedList;

import org.json.JSONArray;

public class PreviewPagerAdapter extends PagerAdapter {

    /**
     * Pool of detached page views; destroyItem adds to it and instantiateItem takes the first, and
     * each view keeps its holder in its tag.
     */
    private LinkedList<View> recycledViews = null;

    /**
     * Holds the listener of the most recently bound page. Each page's own listeners are kept in
     * its ViewHolder; destroyItem unregisters that page's and release() those of every view.
     */
    private DownloadProgressListener downloadListener;
    /**
     * One entry per view ever inflated; recycled views keep theirs, so the list does not grow on
     * reuse and release can reach every listener.
     */
    private final LinkedList<ViewHolder> holders = new LinkedList<>();

    /**
     * 0 category, 1 newest, 2 hottest and 3 tag each preload their own list and return their own
     * result. 6 also shows the remove-cache button. Any other value only finishes on back.
     */
    private int mode = 0;
    private String category = null;
    /**
     * The caller's list, not a copy: appendVideos adds to it and prepare re-reads it.
     */
    private LinkedList<Video> videos = null;

    private final VideoListLoader loader;
    private LoadingDialog loadingDialog;
    private Activity activity;
    /**
     * Read once here; applyLayoutParams uses it for the set row's bottom margin.
     */
    private final boolean hasNavigationBar;


    public PreviewPagerAdapter(Activity activity, int mode, String category, LinkedList<Video> videos) {
        this.activity = activity;
        this.mode = mode;
        this.category = category;
        this.videos = videos;

        // The cast requires the adapter to be created by a PreviewSlideActivity, which the loader
        // calls back with new videos.
        this.loader = new VideoListLoader((PreviewSlideActivity) activity, category);
        this.loadingDialog = new LoadingDialog(activity);

        this.hasNavigationBar = AppUtils.hasNavigationBar(activity);

        this.recycledViews = new LinkedList<>();
    }

    /**
     * Copies newVideos into the shared list and then empties the argument, so the caller's list is
     * empty on return; a null argument only triggers the refresh.
     */
    public void appendVideos(LinkedList<Video> newVideos) {
        if (newVideos != null) {
            videos.addAll(newVideos);

            newVideos.clear();
            notifyDataSetChanged();

        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return videos != null ? videos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the page key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        ViewHolder holder = null;
        View view = null;

        // Inflate only when the pool is empty; new views get a holder stored as their tag.
        if (recycledViews.size() == 0) {
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_preview, null);

            holder = new ViewHolder();
            bindViews(holder, view);
            holders.add(holder);

            view.setTag(holder);

        } else {
            view = recycledViews.removeFirst();
            if (view != null)
                holder = (ViewHolder) view.getTag();
        }

        Video video = videos.get(i);

        applyLayoutParams(holder, video);

        // The id is the page index; PreviewPageListener compares it with the scrolled position to
        // find the settled page.
        view.setId(i);

        // A new listener per binding; the holder keeps it so destroyItem can unregister exactly
        // this page's listener.
        downloadListener = new DownloadProgressListener(video, holder, activity);
        holder.downloadListener = downloadListener;
        // Must follow the assignment above, because bindVideo registers and calls the
        // downloadListener field, not the holder's copy.
        bindVideo(holder, video, new PreviewClickListener(downloadListener, loadingDialog));
        container.addView(view);

        // load more videos when nearing the end of the list
        preloadMore(i);
        bindBackButton(holder, video);

        return view;
    }

    private void bindViews(ViewHolder holder, View view) {
        holder.thumb = (ImageView) view.findViewById(R.id.thumb);
        holder.btnBack = (ImageButton) view.findViewById(R.id.btn_back);

        holder.btnFbSend = (ImageButton) view.findViewById(R.id.btn_fb_send);
        holder.btnFbShare = (ImageButton) view.findViewById(R.id.btn_fb_share);

        holder.infoSize = (TextView) view.findViewById(R.id.info_size);
        holder.infoScore = (TextView) view.findViewById(R.id.info_score);
        holder.infoDuration = (TextView) view.findViewById(R.id.info_duration);
        holder.infoAudio = (TextView) view.findViewById(R.id.info_audio);

        holder.btnSet = (Button) view.findViewById(R.id.btn_set);
        holder.downloadProgressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
        holder.textProgress = (TextView) view.findViewById(R.id.text_progress);
        holder.pdDownload = (ProgressBar) view.findViewById(R.id.pd_download);
        holder.btnCancelDownload = (ImageButton) view.findViewById(R.id.btn_cancel_download);
        holder.flTexture = (FrameLayout) view.findViewById(R.id.fl_texture);

        holder.llSet = (LinearLayout) view.findViewById(R.id.ll_set);
        holder.llShareSend = (LinearLayout) view.findViewById(R.id.ll_share_send);
        holder.tvGetScore = (TextView) view.findViewById(R.id.tv_get_score);

        holder.flPreviewTag = (FlowLayout) view.findViewById(R.id.fl_preview_tag);
        holder.btnRemoveCache = (ImageButton) view.findViewById(R.id.btn_remove_cache);
    }

    private void applyLayoutParams(ViewHolder holder, Video video) {

        // Margins are raw pixels: 150 below the set row and 160 below the share row when a
        // navigation bar is present, 40 and 50 otherwise.
        RelativeLayout.LayoutParams lpSet = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpSet.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Local videos center the set row horizontally; otherwise it stays at the parent's start
        // edge.
        if (video.local) {
            lpSet.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        if (hasNavigationBar) {
            lpSet.setMargins(0, 40, 0, 150);
            holder.llSet.setLayoutParams(lpSet);
        } else {
            lpSet.setMargins(0, 40, 0, 40);
            holder.llSet.setLayoutParams(lpSet);
        }

        RelativeLayout.LayoutParams lpShareSend = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpShareSend.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpShareSend.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (AppUtils.hasNavigationBar(activity)) {
            lpShareSend.setMargins(0, 40, 0, 160);
            holder.llShareSend.setLayoutParams(lpShareSend);
        } else {
            lpShareSend.setMargins(0, 40, 0, 50);
            holder.llShareSend.setLayoutParams(lpShareSend);
        }
    }

    private void bindVideo(ViewHolder holder, Video video, PreviewClickListener listener) {
        holder.infoSize.setText(String.format(activity.getString(R.string.text_video_size_f), video.getSizeText()));
        holder.infoScore.setText(String.format(activity.getString(R.string.text_show_score), video.score));
        holder.infoDuration.setText(String.format(activity.getString(R.string.text_video_duration_f), video.getDurationText()));
        holder.infoAudio.setText(activity.getString(video.hasAudio ? R.string.text_video_audio_yes : R.string.text_video_audio_no));
        holder.tvGetScore.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // A score of zero or below hides the score text here and, further down, the get-score
        // link.
        if (video.score < 0 || video.score == 0) {
            holder.infoScore.setVisibility(View.GONE);
        } else {
            holder.infoScore.setVisibility(View.VISIBLE);
        }

        // Videos already in the download history get an extra suffix after the score.
        if (DownloadHistory.contains(video.id))
            holder.infoScore.setText(String.format(activity.getString(R.string.text_show_score), video.score + activity.getString(R.string.get_order)));

        // display thumbnail
        String thumbPath = ImageCache.getInstance().getCachedPath(video.thumbUrl, video.key);

        // Visibility is reset because a recycled view may carry the thumbnail that the page
        // listener hid.
        if (holder.thumb.getVisibility() == View.GONE || holder.thumb.getVisibility() == View.INVISIBLE) {
            holder.thumb.setVisibility(View.VISIBLE);
        }

        if (thumbPath != null) {
            // Blurs at radius 8 and falls back to the plain bitmap when blurring returns null or
            // the same object; a failed decode leaves the image empty.
            Bitmap bitmap = AppUtils.decodeBitmap(thumbPath);
            Bitmap blurred = BitmapBlurer.blur(activity, bitmap, 8.0f);

            if (blurred == null || blurred == bitmap || bitmap == null) {
                blurred = bitmap;
            }

            holder.thumb.setImageBitmap(blurred);

        } else {
            // Uncached thumbnail: show the app icon and register a callback, kept in the holder so
            // destroyItem and release can remove it.
            holder.thumb.setImageResource(R.drawable.icon);

            holder.thumbListener = new BlurImageCallback(video, holder, activity);
            ImageCache.getInstance().addListener(holder.thumbListener);
        }

        // listen for download progress
        VideoCache.getInstance().addListener(downloadListener);

        // Three states: a finished download shows the set label, a running one shows the bar with
        // its current value, otherwise a download button priced by score.
        if (VideoCache.getInstance().getVideoPath(video.key) != null) {
            holder.downloadProgressBar.setVisibility(View.INVISIBLE);
            holder.textProgress.setVisibility(View.INVISIBLE);
            holder.btnCancelDownload.setVisibility(View.INVISIBLE);
            holder.btnSet.setVisibility(View.VISIBLE);

            holder.btnSet.setTextColor(Color.WHITE);
            holder.btnSet.setText(R.string.btn_set_video);

        } else if (VideoCache.getInstance().isDownloading(video.key)) {
            holder.downloadProgressBar.setVisibility(View.VISIBLE);
            holder.textProgress.setVisibility(View.VISIBLE);
            holder.btnCancelDownload.setVisibility(View.VISIBLE);
            holder.btnSet.setVisibility(View.INVISIBLE);

            // UI update
            downloadListener.onProgress(video.key, VideoCache.getInstance().getProgress(video.key));

        } else {
            holder.downloadProgressBar.setVisibility(View.INVISIBLE);
            holder.textProgress.setVisibility(View.INVISIBLE);
            holder.btnCancelDownload.setVisibility(View.INVISIBLE);
            holder.btnSet.setVisibility(View.VISIBLE);

            // Scores of zero or below show the plain download label in white.
            if (video.score <= 0) {
                holder.btnSet.setTextColor(Color.WHITE);
                holder.btnSet.setText(R.string.btn_download_video);

            } else {
                holder.btnSet.setText(activity.getString(R.string.btn_download_video) + " \uff1a" + video.score + activity.getString(R.string.score));

                // Red marks a price above the stored score: a stored 30 against a video score of
                // 50 gives -20, so the label turns red; 50 against 50 stays white.
                if ((Prefs.getInt("score") - video.score) < 0) {
                    holder.btnSet.setTextColor(Color.RED);

                } else {
                    holder.btnSet.setTextColor(Color.WHITE);
                }
            }
        }

        // Local videos hide sharing, tags, the get-score link and all four info fields; other
        // videos show them, except the score line, whose visibility was set above.
        if (video.local) {
            holder.btnFbShare.setVisibility(View.INVISIBLE);
            holder.btnFbSend.setVisibility(View.INVISIBLE);
            holder.flPreviewTag.setVisibility(View.INVISIBLE);
            holder.tvGetScore.setVisibility(View.GONE);

            holder.infoSize.setVisibility(View.INVISIBLE);
            holder.infoScore.setVisibility(View.INVISIBLE);
            holder.infoDuration.setVisibility(View.INVISIBLE);
            holder.infoAudio.setVisibility(View.INVISIBLE);

        } else {
            holder.btnFbShare.setVisibility(View.VISIBLE);
            holder.btnFbSend.setVisibility(View.VISIBLE);
            holder.flPreviewTag.setVisibility(View.VISIBLE);
            holder.tvGetScore.setVisibility(View.VISIBLE);

            holder.infoSize.setVisibility(View.VISIBLE);
            holder.infoDuration.setVisibility(View.VISIBLE);
            holder.infoAudio.setVisibility(View.VISIBLE);

            holder.btnFbShare.setOnClickListener(listener);
            holder.btnFbSend.setOnClickListener(listener);
        }

        // Applied after the local/remote branch so it overrides the link shown for remote videos.
        if (video.score < 0 || video.score == 0) {
            holder.tvGetScore.setVisibility(View.GONE);
        }

        // Only mode 6 shows and wires the remove-cache button.
        if (mode == 6) {
            holder.btnRemoveCache.setVisibility(View.VISIBLE);
            holder.btnRemoveCache.setOnClickListener(listener);
        }

        // Set, cancel and get-score clicks, plus share and remove-cache where wired, all go to the
        // same click listener built with this page's download listener.
        holder.btnCancelDownload.setOnClickListener(listener);
        holder.btnSet.setOnClickListener(listener);
        holder.tvGetScore.setOnClickListener(listener);

        // bind tags
        bindTags(holder, video);
    }

    private void bindTags(ViewHolder holder, Video video) {
        // Each tag click shows the loading dialog and queries videos for that tag. On a non-empty
        // result it loads them into the item manager and opens the tag list; the dialog is
        // dismissed on success or failure.
        holder.flPreviewTag.setItems(video.tags, new FlowLayout.ItemClickListener<TagList>() {
            @Override
            public void onItemSelected(final TagList tag) {
                loadingDialog.show();

                // load videos, then enter list page
                ApiClient.queryWallpaper(tag.id, "", new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        loadingDialog.dismiss();

                        // A null result dismisses the dialog and does nothing more.
                        if (data != null) {
                            Log.i("PreviewAdapter", "json data: " + data.toString());

                            JSONArray json = (JSONArray) data;
                            // An empty result leaves the user on the preview with nothing opened.
                            if (json.length() == 0)
                                return;

                            ItemManager.getInstance().load(json, ItemManager.getInstance().getFavorites());

                            VideoListActivity.startTag(activity, tag.tag, tag.id);
                        }
                    }

                    @Override
                    public void onRawData(byte[] rawData) {
                    }

                    @Override
                    public void onFailure(int code) {
                        loadingDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Fires only when exactly five videos remain counting this page: with 20 videos, binding index
     * 15 requests more, while 14 and 16 do not. Modes other than 0 to 3 never request more.
     */
    private void preloadMore(int position) {
        switch (mode) {
            case 0:
                if (videos.size() - position == 5) {
                    loader.loadCategoryVideos();
                }
                break;
            case 1:
                if (videos.size() - position == 5) {
                    loader.loadNewestVideos();
                }
                break;
            case 2:
                if (videos.size() - position == 5) {
                    loader.loadHottestVideos();
                }
                break;
            case 3:
                if (videos.size() - position == 5) {
                    loader.loadTagVideos();
                }
                break;
            default:
                break;
        }
    }

    private void bindBackButton(ViewHolder holder, final Video video) {
        holder.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // Modes 0 to 3 return the key of the video shown, with result codes 4, 2, 3 and 5;
                // mode 0 also returns the category. Any other mode finishes without setting a
                // result.
                switch (mode) {
                    case 0:
                        intent.putExtra("VIDEO_KEY", video.key);
                        intent.putExtra("VIDEO_CATEGORY", category);
                        activity.setResult(4, intent);
                        activity.finish();
                        break;
                    case 1:
                        intent.putExtra("VIDEO_KEY", video.key);
                        activity.setResult(2, intent);
                        activity.finish();
                        break;
                    case 2:
                        intent.putExtra("VIDEO_KEY", video.key);
                        activity.setResult(3, intent);
                        activity.finish();
                        break;
                    case 3:
                        intent.putExtra("VIDEO_KEY", video.key);
                        activity.setResult(5, intent);
                        activity.finish();
                        break;
                    case 4:
                        activity.finish();
                        break;
                    default:
                        activity.finish();
                        break;
                }
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int i, Object object) {
        if (object != null) {
            View view = (View) object;

            // Unregister this page's listeners before pooling the view, so cache callbacks stop
            // updating a view that will show another video.
            ViewHolder holder = (ViewHolder) view.getTag();
            VideoCache.getInstance().removeListener(holder.downloadListener);
            ImageCache.getInstance().removeListener(holder.thumbListener);
            ImageView iv = (ImageView) view.findViewById(R.id.thumb);

            releaseThumbnail(iv);

            container.removeView(view);
            // Pooled; the next instantiateItem takes it and rebinds it to a new video.
            recycledViews.add(view);
        }
    }

    private void releaseThumbnail(ImageView iv) {
        if (iv != null) {
            // Clears the page's image so the pooled view stops showing it; System.gc then requests
            // a collection.
            iv.setImageBitmap(null);

            Drawable drawable = iv.getDrawable();

            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                Bitmap bm = bd.getBitmap();

                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            }

            System.gc();
        }
    }

    /**
     * Call after the caller's list, which videos refers to, was filled or emptied.
     */
    public void prepare() {
        notifyDataSetChanged();
    }

    public void release() {
        // Covers every inflated view, including pages still on screen, since holders keeps one
        // entry per view.
        for (ViewHolder holder : holders) {
            VideoCache.getInstance().removeListener(holder.downloadListener);
            ImageCache.getInstance().removeListener(holder.thumbListener);
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Empties the pool only; views still attached to the pager are left as they are.
        recycledViews.clear();
    }


    /**
     * View references for one page layout, plus the two cache listeners last registered for it.
     */
    public static class ViewHolder {
        ImageView thumb;
        ImageButton btnBack;

        ImageButton btnFbSend;
        ImageButton btnFbShare;

        TextView infoSize;
        TextView infoScore;
        TextView infoDuration;
        TextView infoAudio;

        Button btnSet;
        ProgressBar downloadProgressBar;
        TextView textProgress;
        ProgressBar pdDownload;
        ImageButton btnCancelDownload;
        FrameLayout flTexture;

        LinearLayout llSet;
        LinearLayout llShareSend;
        TextView tvGetScore;

        FlowLayout flPreviewTag;
        ImageButton btnRemoveCache;

        /**
         * Set when a binding finds the thumbnail uncached.
         */
        BlurImageCallback thumbListener;
        DownloadProgressListener downloadListener;
    }

}

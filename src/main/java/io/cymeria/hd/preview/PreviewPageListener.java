/*
 * Plays one shared player on whichever preview page has settled in the pager. onPageScrolled
 * records the index of the page being scrolled. transformPage, which the pager calls for each
 * visible page, acts only when the page whose view id equals that index sits at offset 0 and is
 * not the page already playing. It then detaches and stops the player, shows the thumbnails again,
 * and playVideoAt attaches the player to that page and starts the preview. An inner listener hides
 * the thumbnail once rendering begins and restarts playback at the end.
 */
package io.cymeria.hd.preview;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.cymeria.app.APPApplication;
import io.cymeria.app.R;
import io.cymeria.app.VideoCache;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.stats.Analytics;

import java.util.ArrayList;
import java.util.List;

import js.nch.videoplay.VideoPlayView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PreviewPageListener extends ViewPager.SimpleOnPageChangeListener
        implements ViewPager.PageTransformer {

    private int position;
    private final Activity activity;
    private final List<Video> videos;
    private VideoPlayView player;
    private ArrayList<ImageView> thumbs;

    /**
     * Index of the page now playing; -1 means none, so the first page that settles always starts.
     */
    private int currentPosition = -1;
    private Video currentVideo;

    public PreviewPageListener(Activity activity, List<Video> videos, VideoPlayView player) {
        this.activity = activity;
        this.videos = videos;
        this.thumbs = new ArrayList<ImageView>();
        this.player = player;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
    }

    @Override
    public void transformPage(View view, float position) {

        ViewGroup itemView = (ViewGroup) view;

        // only handle the current item once it has settled in place
        if (itemView.getId() == this.position && position == 0.0) {

            // transformPage keeps firing while a page is settled, so this guard stops the same
            // page from restarting.
            if (currentPosition == this.position)
                return;

            // remove old player from previous parent
            if (player != null) {
                if (player.getParent() != null && player.getParent() instanceof ViewGroup) {
                    ((ViewGroup) player.getParent()).removeView(player);
                    player.stopVideo();
                }

                // show all thumbnails again
                ImageView iv = (ImageView) itemView.findViewById(R.id.thumb);
                // thumbs grows by one entry per page played, so every page that once hid its
                // thumbnail is shown again here.
                thumbs.add(iv);
                for (ImageView imageView : thumbs) {
                    imageView.setVisibility(View.VISIBLE);
                }

                Analytics.logEventWithLabel("preview", "slide");

                playVideoAt(this.position, itemView);
            }
        }
    }

    private void playVideoAt(int position, ViewGroup itemView) {

        PlayerListener listener = new PlayerListener(itemView, player);

        player.setOnInfoListener(listener);
        player.setCompletionListener(listener);
        player.showView();

        currentVideo = videos.get(position);

        // Local videos play previewUrl directly; others play the cached download when the cache
        // has one, otherwise a proxy URL for the remote preview.
        String videoPath = currentVideo.local ? currentVideo.previewUrl :
                (VideoCache.getInstance().getVideoPath(currentVideo.key) != null ?
                        VideoCache.getInstance().getVideoPath(currentVideo.key) :
                        APPApplication.getProxy(activity).getProxyUrl(currentVideo.previewUrl));

        FrameLayout fl = (FrameLayout) itemView.findViewById(R.id.fl_texture);
        fl.addView(player);

        player.start(videoPath);

        // Recorded so the guard in transformPage skips this page until another one is played.
        currentPosition = position;
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.start();
        }
    }

    public void release() {
        if (player != null) {
            // Nulling the player turns later pause, resume and transformPage calls into no-ops.
            player.stopPlayVideo();
            player.onDestroy();
            player = null;
        }

        thumbs.clear();
    }

    private class PlayerListener implements VideoPlayView.OnInfoListener, VideoPlayView.OnCompletionListener {

        private ViewGroup container;
        private VideoPlayView player;

        PlayerListener(ViewGroup container, VideoPlayView player) {
            this.container = container;
            this.player = player;
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                // Either the first video frame or the first audio output hides the thumbnail and
                // logs the start.
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    // rendering started: hide the thumbnail
                    ImageView iv = (ImageView) container.findViewById(R.id.thumb);
                    iv.setVisibility(View.INVISIBLE);

                    Analytics.logEventWithParams("video_preview_start", "", Analytics.buildVideoParams(currentVideo));
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            // loop the preview
            player.start();
        }

    }

}

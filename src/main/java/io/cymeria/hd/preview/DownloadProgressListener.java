/*
 * Updates one preview page as the video cache reports on downloads. Each callback is checked
 * against the bound video's key. Progress moves the bar and its text, and completion swaps the
 * progress controls for the set button. The adapter makes one of these for each page it binds,
 * keeps it in that page's holder and registers it with the cache.
 */
package io.cymeria.hd.preview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import io.cymeria.app.R;
import io.cymeria.app.VideoCache;
import io.cymeria.hd.model.Video;

public class DownloadProgressListener implements VideoCache.VideoCacheListener {

    public Video video;
    public PreviewPagerAdapter.ViewHolder holder;
    public Activity activity;

    public DownloadProgressListener(Video video, PreviewPagerAdapter.ViewHolder holder, Activity activity) {
        this.video = video;
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onProgress(String key, int progress) {
        // Callbacks arrive for every key the cache handles, so events for other videos are ignored
        // here.
        if (key.equals(video.key)) {
            holder.downloadProgressBar.setProgress(progress);

            String progressText = String.format(activity.getString(R.string.text_download_video_progress_f), progress);

            holder.textProgress.setText(progressText);
        }
    }

    @Override
    public void onDownloaded(String key, String filePath) {
        if (key.equals(video.key)) {
            holder.btnSet.setVisibility(View.VISIBLE);
            holder.btnSet.setText(R.string.btn_set_video);
            holder.btnSet.setTextColor(Color.WHITE);

            holder.downloadProgressBar.setVisibility(View.INVISIBLE);
            holder.textProgress.setVisibility(View.INVISIBLE);
            holder.btnCancelDownload.setVisibility(View.INVISIBLE);
        }
    }

}

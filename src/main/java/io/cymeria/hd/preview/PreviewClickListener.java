/*
 * Click handler shared by the buttons of one preview page; it reads the activity, video and view
 * holder from the DownloadProgressListener it is built with. The set button either starts a paid
 * or free download through ApiClient.getWallpaper or, when the video file is already cached,
 * applies it as wallpaper. When a download starts, the holder's controls change to show download
 * progress, and the listener is told the first progress value. Other buttons remove the cached
 * file, share or send a link through Facebook dialogs, open the score screen, or cancel a running
 * download.
 */
package io.cymeria.hd.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import io.cymeria.app.AppUtils;
import io.cymeria.app.Preview;
import io.cymeria.app.Prefs;
import io.cymeria.app.R;
import io.cymeria.app.VideoCache;
import io.cymeria.app.WallpaperSetTipActivity;
import io.cymeria.hd.model.DownloadHistory;
import io.cymeria.hd.model.UserPrefs;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.net.ErrorCodes;
import io.cymeria.hd.setting.GetScoreActivity;
import io.cymeria.hd.stats.Analytics;
import io.cymeria.hd.ui.LoadingDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewClickListener implements View.OnClickListener{


    private Video item;
    private Activity activity;
    private PreviewPagerAdapter.ViewHolder holder;
    /**
     * Also holds the activity, video and holder that the fields above are copied from, and
     * receives the first progress report after a download starts.
     */
    private DownloadProgressListener state;
    /**
     * Shown while the wallpaper request runs, and dismissed on each path that ends the request
     * except a null success value.
     */
    private final LoadingDialog loadingDialog;

    public PreviewClickListener(final DownloadProgressListener state, final LoadingDialog loadingDialog) {
        activity = state.activity;
        item = state.video;
        holder = state.holder;
        this.state = state;
        this.loadingDialog = loadingDialog;
    }
    @Override
    @SuppressLint("StringFormatMatches")
    public void onClick(final View v) {
        final String deviceId = AppUtils.deviceId;
        switch (v.getId()) {
            // Deletes the cached video file if it exists, then finishes with result code 6 and the
            // video key, so the caller learns which key was removed.
            case R.id.btn_remove_cache:
                final String videoPath = VideoCache.getInstance().getVideoPath(item.key);
                final Intent intent = new Intent();
                intent.putExtra("key", item.key);
                activity.setResult(6, intent);
                final File f = new File(videoPath);
                if (f.exists()) {
                    f.delete();
                    activity.finish();
                } else {
                    activity.finish();
                }
                break;
            case R.id.btn_fb_share: {
                /** handling the share button click here */
                final String shareUrl = String.format(activity.getString(R.string.facebook_share_url_f), item.key, deviceId);
                final ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareUrl)).build();
                final ShareDialog shareDialog = new ShareDialog(activity);
                // The share event is logged only when the dialog can actually be shown.
                if (shareDialog.canShow(content)) {
                    shareDialog.show(content);
                    Analytics.logEventWithParams("video_share", "", Analytics.buildVideoParams(item));
                } else {
                    Log.e("PreviewOnClickListener", "can not share video to facebook!");
                }
                break;
            }
            case R.id.btn_fb_send: {
                final String shareUrl = String.format(activity.getString(R.string.facebook_share_url_f), item.key, deviceId);
                final ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareUrl)).build();
                // Same link as the share case, sent through Messenger instead; a failure here is
                // shown as a toast rather than only logged.
                final MessageDialog shareDialog = new MessageDialog(activity);
                if (shareDialog.canShow(content)) {
                    shareDialog.show(content);
                    Analytics.logEventWithParams("video_send", "", Analytics.buildVideoParams(item));
                } else {
                    Toast.makeText(activity, "can not send video to messenger!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.tv_get_score:
                activity.startActivity(new Intent(activity, GetScoreActivity.class));
                break;
            case R.id.btn_set:
                // No cached path means the video must be downloaded first; otherwise the local
                // file is applied.
                if (null==VideoCache.getInstance().getVideoPath(item.key)) {//下载视频操作
                    // Checks whether the stored score covers the price. For example, a score of 30
                    // and a price of 50 gives -20, so the price and the download history decide
                    // what happens next.
                    if (Prefs.getInt("score") - item.score < 0) {
                        if (item.score > 0) {
                            // A paid video downloaded before is in DownloadHistory, so it can be
                            // fetched again even when the score is short.
                            if (DownloadHistory.contains(item.id)){//如果下载过可以  补发一次下载
                                startDownload();
                            } else {
                                // Confirming opens the score screen and closes this activity.
                                // Cancelling only dismisses the dialog.
                                new AlertDialog.Builder(activity,R.style.DialogTheme)
                                        .setTitle(activity.getString(R.string.warn))
                                        .setMessage(R.string.download_remind)
                                        .setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                activity.startActivity(new Intent(activity, GetScoreActivity.class));
                                                activity.finish();
                                            }
                                        }).setNegativeButton(activity.getString(R.string.exit_no), null).show();
                            }
                        }else { //免费的视频不用扣分
                            // Videos with a price of 0 or less are downloaded whatever the score.
                            startDownload();
                        }
                    }else { //拥有足够积分直接下载
                        startDownload();
                    }
                }else { // 使用本地文件操作
                    // The cached file's URI is broadcast and saved in the lwp_app_wallpaper
                    // preferences together with the key and title. commit() writes these values
                    // before the next steps run.
                    final Uri uri = Uri.fromFile(new File(VideoCache.getInstance().getVideoPath(item.key)));
                    AppUtils.broadcastSetting(item.key, uri, item.title);
                    activity.getSharedPreferences("lwp_app_wallpaper", Activity.MODE_PRIVATE).edit().
                            putString("uri", uri.toString()).
                            putString("key", item.key).
                            putString("title", item.title).
                            commit();

                    // If the app's wallpaper is already active, only a tip is shown and usage is
                    // logged, with an extra event for local videos. Otherwise the Preview activity
                    // is started for result, with request code 1.
                    if (AppUtils.isWallpaperSetByApp(activity)) {
                        WallpaperSetTipActivity.start(activity);
                        Analytics.logEventWithParams("video_use", "", Analytics.buildVideoParams(item));
                        if (item.local) {
                            Analytics.logEventWithParams("video_use_local", "", Analytics.buildVideoParams(item));
                        }
                    } else {
                        Intent i = new Intent();
                        i.setClassName(activity.getPackageName(), Preview.class.getCanonicalName());
                        activity.startActivityForResult(i, 1);
                    }
                }
                break;
            // Removes the video from the cache and puts the holder back into its not-downloaded
            // state: the download button is shown again and the progress and cancel controls are
            // hidden.
            case R.id.btn_cancel_download:
                VideoCache.getInstance().removeFromCache(item.key);
                holder.btnSet.setVisibility(View.VISIBLE);
                holder.btnSet.setText(R.string.btn_download_video);
                holder.downloadProgressBar.setVisibility(View.INVISIBLE);
                holder.textProgress.setVisibility(View.INVISIBLE);
                holder.btnCancelDownload.setVisibility(View.INVISIBLE);
                break;
        }
    }


    //开始下载视频
    private void startDownload() {
        // Nothing happens for a video without an id. The id must parse as an int, because
        // Integer.valueOf turns it into the request's video id.
        if (null != item.id) {
            holder.pdDownload.setVisibility(View.VISIBLE);
            loadingDialog.show();
            final int userKey = Prefs.getInt("userKey");
            final int videoId = Integer.valueOf(item.id);
            ApiClient.getWallpaper(userKey, videoId, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(final Object value) {
                    try {
                        holder.pdDownload.setVisibility(View.GONE);
                        if (null != value) {
                            Log.i("PreviewOnClickListener", "json data: " + value.toString());
                            // The success value is expected to be a JSONObject with userInfo and
                            // wallpaper objects. A missing key throws JSONException, which is
                            // caught below.
                            final JSONObject response = (JSONObject)value;
                            final JSONObject userInfo = response.getJSONObject("userInfo");
                            // The user info is saved before the wallpaper is parsed, so the
                            // returned user state is stored even when parsing yields no video.
                            UserPrefs.saveUser(userInfo);
                            final Video wallpaper = Video.parse(response.getJSONObject("wallpaper"));
                            if (wallpaper == null) {
                                loadingDialog.dismiss();
                                return;
                            }
                            // Switches the page to its downloading layout, with progress bar,
                            // progress text and cancel button shown, before the download begins.
                            holder.btnSet.setVisibility(View.INVISIBLE);
                            holder.llSet.setVisibility(View.VISIBLE);
                            holder.llShareSend.setVisibility(View.VISIBLE);
                            holder.downloadProgressBar.setVisibility(View.VISIBLE);
                            holder.textProgress.setVisibility(View.VISIBLE);
                            holder.btnCancelDownload.setVisibility(View.VISIBLE);
                            loadingDialog.dismiss();
                            // The download uses the key and URL from the server's wallpaper
                            // object, not from the local item.
                            VideoCache.getInstance().downloadVideo(wallpaper.key, wallpaper.videoUrl, 0);
                            ApiClient.updateDownloads(wallpaper.key);
                            Analytics.logEventWithParams("video_download", "", Analytics.buildVideoParams(wallpaper));
                            // Only paid downloads are recorded in DownloadHistory, which is what
                            // later lets the set button fetch them again without a score check.
                            if (wallpaper.score > 0) {
                                DownloadHistory.add(wallpaper.id);
                                Analytics.logEventWithParams("use_points", "", Analytics.buildVideoParams(wallpaper));
                            }
                            // Reports the cache's current progress right away so the page shows it
                            // before the first download callback arrives.
                            state.onProgress(wallpaper.key, VideoCache.getInstance().getProgress(wallpaper.key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onRawData(byte[] data) {
                }

                @Override
                public void onFailure(int errorCode) {
                    // The dialog is dismissed first on every failure, whatever the error code.
                    loadingDialog.dismiss();
                    switch (errorCode) {
                        // Error code 2005 gets a warning dialog whose confirm button opens the
                        // score screen; any other code is shown as a toast with the text from
                        // ErrorCodes.getMessage.
                        case 2005:
                            holder.pdDownload.setVisibility(View.GONE);
                            // Skips the dialog when the activity is already closing, since a
                            // dialog cannot be attached to a window that is going away.
                            if (!activity.isFinishing()) {
                                new AlertDialog.Builder(activity, R.style.DialogTheme).setTitle(activity.getString(R.string.warn))
                                        .setMessage(activity.getString(R.string.warning_not_score))
                                        .setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                activity.startActivity(new Intent(activity, GetScoreActivity.class));
                                            }
                                        }).setNegativeButton(activity.getString(R.string.exit_no), null).show();
                            }
                            break;
                        default: {
                            holder.pdDownload.setVisibility(View.GONE);
                            Toast.makeText(activity, ErrorCodes.getMessage(errorCode), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }
}

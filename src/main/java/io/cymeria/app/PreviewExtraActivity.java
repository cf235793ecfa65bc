/*
 * Opens a wallpaper video from a deep link, shows its details and lets the user download, preview,
 * set and share it. onCreate resolves the intent through Firebase Dynamic Links and falls back to
 * the raw intent data. handleUri parses the link, asks the server for the wallpaper, and on
 * success showWallpaper stores it and bindViews fills the screen. The activity's own cache
 * callbacks track the full video by wallpaperInfo.key, while downloadListener tracks the short
 * preview clip by previewKey. A VideoPlayer draws the preview onto a SurfaceView and is released
 * on every pause. viewReady keeps onResume and onPause off views that exist only after bindViews.
 */
package io.cymeria.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import io.cymeria.hd.model.UserPrefs;
import io.cymeria.hd.model.Video;
import io.cymeria.hd.net.ApiClient;
import io.cymeria.hd.setting.GetScoreActivity;
import io.cymeria.hd.stats.Analytics;
import io.cymeria.lwp.wallpaper_service.VideoPlayer;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image and video cache events arrive here only after bindViews registers the listeners, and by
 * then wallpaperInfo is non-null.
 */
public class PreviewExtraActivity extends BaseActivity implements ImageCache.ImageCacheListener, VideoCache.VideoCacheListener {
    private static final String TAG = "lwp-previewextra";
    /**
     * Null until showWallpaper. It is replaced again after a successful download request, so the
     * later key and URLs come from that response.
     */
    private Video wallpaperInfo = null;
    private ProgressBar loadProgressBar = null;
    private LinearLayout mainPanel = null;
    private ImageView thumbView = null;
    /**
     * Filled from the deep link's path segments and added to the "open_from_deeplink" analytics
     * event.
     */
    private String fromSource = "";
    private String deviceId = "";
    private String userId = "";
    private ProgressBar setProgressBar = null;
    /**
     * Set as the last step of bindViews. Before that, previewProgressBar and previewPanel are
     * null, so onResume and onPause must skip their view work.
     */
    private boolean viewReady = false;
    private SurfaceView previewSurface = null;
    private VideoPlayer player = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Keeps surfaceHolder current and hands it to any live player. On destruction null is passed,
     * so the player is not left holding a dead surface.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            if (player != null) {
                player.setDisplay(surfaceHolder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceHolder = holder;
            if (player != null) {
                player.setDisplay(surfaceHolder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            if (player != null) {
                player.setDisplay(surfaceHolder);
            }
        }
    };
    private FrameLayout previewPanel = null;
    private ProgressBar previewProgressBar = null;
    /**
     * Non-null once the full video is in the cache. This decides whether the set button sets the
     * wallpaper or requests a download.
     */
    private String localVideoPath = null;
    private boolean pendingPreview = false; // wait for download finish then show preview

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_extra);

        loadProgressBar = (ProgressBar) findViewById(R.id.load_progressbar);
        setProgressBar = (ProgressBar) findViewById(R.id.pd_download);
        mainPanel = (LinearLayout) findViewById(R.id.preview_main_panel);
        thumbView   = (ImageView) findViewById(R.id.thumb);
        // Hidden until the wallpaper request succeeds; only the load spinner shows meanwhile.
        mainPanel.setVisibility(View.INVISIBLE);
        thumbView.setVisibility(View.INVISIBLE);
        // Both listeners are scoped to this activity, so they are dropped once it stops. A
        // failure, or a success with no pending link, falls back to the intent's own data URI.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                handleUri(getIntent().getData());
            }
        }).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                Uri deepLink = null;
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.getLink();
                }
                else {
                    deepLink = getIntent().getData();
                }

                if (deepLink == null) {
                    // No link from either source, so there is nothing to show.
                    finish();
                }
                else {
                    handleUri(deepLink);
                }
            }
        });
    }

    private void handleUri(Uri uri) {
        if (uri != null) {
            Log.d(TAG, uri.toString());
            Log.i(TAG, "scheme:" + uri.getScheme());
            Log.i(TAG, "host:" + uri.getHost());
            String videoId = null;
            // A user id that is not a number makes the link a bad link.
            int linkUserKey = 0;
            try {
                if (uri.getScheme().equals("vwall") && uri.getHost().equals("video")) { // segments: video id, source, device id, user id
                    videoId = uri.getPathSegments().get(0);
                    fromSource = uri.getPathSegments().get(1);
                    deviceId = uri.getPathSegments().get(2);
                    userId = uri.getPathSegments().get(3);
                    linkUserKey = Integer.parseInt(userId);
                } else if (uri.getScheme().equals("http") && uri.getHost().equals("s1.deeplink.example") && uri.getPathSegments().size() >= 5
                        && "video".equals(uri.getPathSegments().get(0))) { // same segments after a leading "video"
                    videoId = uri.getPathSegments().get(1);
                    fromSource = uri.getPathSegments().get(2);
                    deviceId = uri.getPathSegments().get(3);
                    userId = uri.getPathSegments().get(4);
                    linkUserKey = Integer.parseInt(userId);
                }
            } catch (Exception e) {
                Log.e(TAG, "parse data failed: " + uri.toString());
                finish();
                return;
            }

            // Only a parsed, non-empty video id starts the requests. Anything else reaches the
            // finish() at the end.
            if (videoId != null && !videoId.isEmpty()) {
                if (fromSource == null) {
                    fromSource = "";
                }

                if (userId == null) {
                    userId = "";
                }

                // The first request uses the link's user key and wallpaper id 0. Its user info is
                // saved only when the link's user id equals the locally stored userKey, that is,
                // when the sharer opens their own link.
                ApiClient.getWallpaper(linkUserKey, 0, new ApiClient.ResponseCallback() {
                    @Override
                    public void onRawData(byte[] bytes) {

                    }

                    @Override
                    public void onSuccess(Object data) {
                        if (userId != null && data != null && userId.equals(String.valueOf(Prefs.getInt("userKey")))) {
                            try {
                                Log.i(TAG, "json data: " + data.toString());
                                UserPrefs.saveUser(((JSONObject) data).getJSONObject("userInfo"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int error) {

                    }
                });
                // The second request loads the wallpaper by key. A null result, a body whose text
                // is "null", an unparseable video or any failure closes the activity.
                ApiClient.getWallpaperByKey(videoId, new ApiClient.ResponseCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        if (data == null || data.toString().equals("null")) {
                            finish();
                        } else {
                            Log.i(TAG, "json data: " + data.toString());
                            Video video = Video.parse((JSONObject) data);
                            if (video == null) {
                                finish();
                            } else {
                                // Views are filled before the panels become visible, so the user
                                // never sees empty fields.
                                showWallpaper(video);
                                loadProgressBar.setVisibility(View.INVISIBLE);
                                mainPanel.setVisibility(View.VISIBLE);
                                thumbView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int error) {
                        finish();
                    }

                    @Override
                    public void onRawData(byte[] bytes) {

                    }
                });
                return;
            }
        }
        finish();
    }

    /**
     * Logs the deep link open with its source and device id, stores the video, starts the
     * thumbnail download and builds the screen.
     */
    private void showWallpaper(Video video) {
        Map<String, Object> params = Analytics.buildVideoParams(video);
        params.put("from", fromSource);
        params.put("deviceId", deviceId);
        Analytics.logEventWithParams("open_from_deeplink", "", params);
        wallpaperInfo = video;
        ImageCache.getInstance().loadImage(wallpaperInfo.thumbUrl, wallpaperInfo.key, false, 0);
        bindViews();
    }

    /**
     * Fills the detail texts, sets up the thumbnail, picks the download state, wires every button,
     * attaches the preview surface and registers cache listeners, in that order, then marks the
     * views ready.
     */
    protected void bindViews() {
        previewProgressBar = (ProgressBar) findViewById(R.id.preview_progressbar);
        ((TextView) findViewById(R.id.title)).setText(wallpaperInfo.title);
        ((TextView) findViewById(R.id.info_title)).setText(String.format(getString(R.string.text_video_title_f), wallpaperInfo.title));
        ((TextView) findViewById(R.id.info_size)).setText(String.format(getString(R.string.text_video_size_f), wallpaperInfo.getSizeText()));
        ((TextView) findViewById(R.id.info_pixel)).setText(String.format(getString(R.string.text_video_pixel_size_f), wallpaperInfo.pixels));
        ((TextView) findViewById(R.id.info_duration)).setText(String.format(getString(R.string.text_video_duration_f), wallpaperInfo.getDurationText()));
        ((TextView) findViewById(R.id.info_audio)).setText(getString(wallpaperInfo.hasAudio ? R.string.text_video_audio_yes : R.string.text_video_audio_no));

        previewPanel = (FrameLayout) findViewById(R.id.preview_panel);
        ImageView previewImageView = (ImageView) findViewById(R.id.preview_image);
        ImageView bgThumbView = (ImageView) findViewById(R.id.thumb);
        // A cached thumbnail is shown at once, plain and blurred. Otherwise the app icon stands in
        // until onImageLoaded delivers the image.
        String imgPath = ImageCache.getInstance().getCachedPath(wallpaperInfo.thumbUrl, wallpaperInfo.key);
        if (imgPath != null) {
            Bitmap previewBg = AppUtils.decodeBitmap(imgPath);
            previewImageView.setImageBitmap(previewBg);
            Bitmap bmp = BitmapBlurer.blur(this, previewBg, 8.0F);
            // A blur that fails or returns the same bitmap leaves the unblurred image as
            // background.
            if (bmp == null || bmp == previewBg || previewBg == null) {
                bgThumbView.setImageBitmap(previewBg);
            } else {
                bgThumbView.setImageBitmap(bmp);
            }
        } else {
            bgThumbView.setImageResource(R.drawable.icon);
            ImageCache.getInstance().addListener(this);
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button setButton = (Button) findViewById(R.id.btn_set);
        ProgressBar downloadProgress = (ProgressBar) findViewById(R.id.download_progress_bar);
        TextView progressText = (TextView) findViewById(R.id.text_progress);
        ImageButton cancelDownloadButton = (ImageButton) findViewById(R.id.btn_cancel_download);
        // Three states: the file is cached (button reads set), the file is downloading (progress
        // and cancel showing, button hidden), or neither (button reads download).
        localVideoPath = VideoCache.getInstance().getVideoPath(wallpaperInfo.key);
        if (localVideoPath != null) {
            downloadProgress.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            cancelDownloadButton.setVisibility(View.INVISIBLE);
            setButton.setText(R.string.btn_set_video);
        } else if (VideoCache.getInstance().isDownloading(wallpaperInfo.key)) {
            downloadProgress.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            cancelDownloadButton.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.INVISIBLE);
            // Shows the current percentage at once instead of waiting for the next progress event.
            onProgress(wallpaperInfo.key, VideoCache.getInstance().getProgress(wallpaperInfo.key));
        } else {
            downloadProgress.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            cancelDownloadButton.setVisibility(View.INVISIBLE);
            setButton.setText(R.string.btn_download_video);
        }
        // The activity watches the full video and downloadListener watches the preview clip;
        // onDestroy removes both.
        VideoCache.getInstance().addListener(this);
        VideoCache.getInstance().addListener(downloadListener);

        cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the partial download and restores the download state of the screen.
                VideoCache.getInstance().removeFromCache(wallpaperInfo.key);
                Button setButton = (Button) findViewById(R.id.btn_set);
                setButton.setVisibility(View.VISIBLE);
                setButton.setText(R.string.btn_download_video);
                ProgressBar downloadProgress = (ProgressBar) findViewById(R.id.download_progress_bar);
                downloadProgress.setVisibility(View.INVISIBLE);
                TextView progressText = (TextView) findViewById(R.id.text_progress);
                progressText.setVisibility(View.INVISIBLE);
                ImageButton cancelDownloadButton = (ImageButton) findViewById(R.id.btn_cancel_download);
                cancelDownloadButton.setVisibility(View.INVISIBLE);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cached file is set as wallpaper. The key, uri and title go to the preferences
                // Preview reads; commit writes them at once, before Preview may start. If the
                // wallpaper is already this app's, only a toast and the use events follow;
                // otherwise Preview opens the system picker.
                if (localVideoPath != null) { // set as wallpaper
                    Uri uri = Uri.fromFile(new File(localVideoPath));
                    AppUtils.broadcastSetting(wallpaperInfo.key, uri, wallpaperInfo.title);
                    SharedPreferences prefs = getSharedPreferences("lwp_app_wallpaper", MODE_PRIVATE);
                    prefs.edit()
                            .putString("uri", uri.toString())
                            .putString("key", wallpaperInfo.key)
                            .putString("title", wallpaperInfo.title)
                            .commit();

                    if (AppUtils.isWallpaperSetByApp(PreviewExtraActivity.this)) {
                        Toast.makeText(PreviewExtraActivity.this, R.string.tip_wallpaper_set_finish, Toast.LENGTH_SHORT).show();
                        Analytics.logEventWithParams("video_use", "", Analytics.buildVideoParams(wallpaperInfo));
                        if (wallpaperInfo.local) {
                            Analytics.logEventWithParams("video_use_local", "", Analytics.buildVideoParams(wallpaperInfo));
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setClassName(getPackageName(), Preview.class.getCanonicalName());
                        startActivity(intent);
                    }
                } else {
                    // With no local file, the spinner shows while the server is asked for the
                    // download using the stored userKey and the numeric wallpaper id.
                    setProgressBar.setVisibility(View.VISIBLE);
                    // request download
                    ApiClient.getWallpaper(Prefs.getInt("userKey"), Integer.parseInt(wallpaperInfo.id),
                            new ApiClient.ResponseCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    try {
                                        setProgressBar.setVisibility(View.GONE);
                                        if (data != null) {
                                            Log.i(TAG, "json data: " + data.toString());
                                            JSONObject json = (JSONObject) data;
                                            // The response holds "userInfo", which is saved, and
                                            // "wallpaper", which replaces wallpaperInfo before the
                                            // download starts from its videoUrl.
                                            UserPrefs.saveUser(json.getJSONObject("userInfo"));
                                            json = json.getJSONObject("wallpaper");
                                            Video video = Video.parse(json);
                                            if (video == null) {
                                                // An unparseable wallpaper leaves the screen in its
                                                // download state with the spinner already gone.
                                                return;
                                            }
                                            wallpaperInfo = video;
                                            Button setButton = (Button) findViewById(R.id.btn_set);
                                            setButton.setVisibility(View.INVISIBLE);
                                            ProgressBar downloadProgress = (ProgressBar) findViewById(R.id.download_progress_bar);
                                            downloadProgress.setVisibility(View.VISIBLE);
                                            TextView progressText = (TextView) findViewById(R.id.text_progress);
                                            progressText.setVisibility(View.VISIBLE);
                                            ImageButton cancelDownloadButton = (ImageButton) findViewById(R.id.btn_cancel_download);
                                            cancelDownloadButton.setVisibility(View.VISIBLE);
                                            // Progress and completion for this key arrive in
                                            // onProgress and onDownloaded, which then switch the
                                            // button to set.
                                            VideoCache.getInstance().downloadVideo(wallpaperInfo.key, wallpaperInfo.videoUrl, 0);
                                            ApiClient.updateDownloads(wallpaperInfo.key);
                                            Analytics.logEventWithParams("video_download", "", Analytics.buildVideoParams(wallpaperInfo));
                                            onProgress(wallpaperInfo.key, VideoCache.getInstance().getProgress(wallpaperInfo.key));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int error) {
                                    // Every failure code is treated alike: a warning dialog whose
                                    // confirm button opens GetScoreActivity.
                                    setProgressBar.setVisibility(View.GONE);
                                    new AlertDialog.Builder(PreviewExtraActivity.this)
                                            .setTitle(getString(R.string.warn))
                                            .setMessage(getString(R.string.warning_not_score))
                                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startActivity(new Intent(PreviewExtraActivity.this, GetScoreActivity.class));
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.exit_no), null)
                                            .show();
                                }

                                @Override
                                public void onRawData(byte[] bytes) {

                                }
                            });
                }
            }
        });

        previewSurface = (SurfaceView) findViewById(R.id.preview_surface);
        // Stored now so playPreview has a holder even if surfaceCreated has not fired yet.
        surfaceHolder = previewSurface.getHolder();
        previewSurface.getHolder().addCallback(surfaceCallback);

        ImageButton btnPreview = (ImageButton) findViewById(R.id.btn_preview);
        btnPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreview();
            }
        });

        View fbShareButton = findViewById(R.id.btn_fb_share);
        View fbSendButton = findViewById(R.id.btn_fb_send);
        if (wallpaperInfo.local) { // do not share local video
            fbShareButton.setVisibility(View.INVISIBLE);
            fbSendButton.setVisibility(View.INVISIBLE);
        } else {
            fbShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String deviceId = AppUtils.deviceId;
                    // The share link comes from a string resource filled with the video key and
                    // this device's id.
                    String shareLinkUrl = String.format(getString(R.string.facebook_share_url_f), wallpaperInfo.key, deviceId);
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareLinkUrl))
                            .build();

                    ShareDialog shareDialog = new ShareDialog(PreviewExtraActivity.this);
                    if (shareDialog.canShow(content)) {
                        shareDialog.show(content);
                        Analytics.logEventWithParams("video_share", "from_share", Analytics.buildVideoParams(wallpaperInfo));
                    } else {
                        Log.e(TAG, "can not share video to facebook!");
                    }
                }
            });

            fbSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String deviceId = AppUtils.deviceId;
                    // Same link pattern as the share button, but from the send-URL resource and
                    // sent through MessageDialog.
                    String shareLinkUrl = String.format(getString(R.string.facebook_send_url_f), wallpaperInfo.key, deviceId);
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareLinkUrl))
                            .build();

                    MessageDialog shareDialog = new MessageDialog(PreviewExtraActivity.this);
                    if (shareDialog.canShow(content)) {
                        shareDialog.show(content);
                        Analytics.logEventWithParams("video_send", "from_share", Analytics.buildVideoParams(wallpaperInfo));
                    } else {
                        Log.e(TAG, "can not send video to messenger!");
                    }
                }
            });
        }

        // From here on, onResume and onPause may touch the preview views.
        viewReady = true;
    }

    /**
     * Stops only a playing player, then releases it and clears the field, so the next preview
     * builds a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    protected void onResume() {
        // After a pause released the player, this restores the idle preview: static image and play
        // button showing, spinner hidden.
        super.onResume();
        if (viewReady) {
            previewProgressBar.setVisibility(View.INVISIBLE);
            ImageButton btnPreview = (ImageButton) findViewById(R.id.btn_preview);
            btnPreview.setVisibility(View.VISIBLE);
            previewPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewReady) {
            // No player outlives the visible activity; the preview must be started again after
            // resuming.
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // previewSurface stays null when the link failed before bindViews ran.
        if (previewSurface != null) {
            previewSurface.getHolder().removeCallback(surfaceCallback);
        }
        VideoCache.getInstance().removeListener(this);
        VideoCache.getInstance().removeListener(downloadListener);
        ImageCache.getInstance().removeListener(this);
    }

    /**
     * Plays a cached preview clip at once. Otherwise it flags pendingPreview, shows the spinner
     * and downloads the clip, and downloadListener resumes playback when the clip arrives.
     */
    private void startPreview() {
        Analytics.logEventWithParams("video_preview", "", Analytics.buildVideoParams(wallpaperInfo));
        if (VideoCache.getInstance().getVideoPath(wallpaperInfo.previewKey) != null) {
            playPreview();
        } else {
            pendingPreview = true;
            previewProgressBar.setVisibility(View.VISIBLE);
            ImageButton btnPreview = (ImageButton) findViewById(R.id.btn_preview);
            btnPreview.setVisibility(View.INVISIBLE);
            VideoCache.getInstance().downloadVideo(wallpaperInfo.previewKey, wallpaperInfo.previewUrl, 0);
        }
    }

    /**
     * Replaces any earlier player with one bound to the current holder, then prepares and starts
     * the clip from the cache. Any exception brings the play button back.
     */
    private void playPreview() {
        Analytics.logEventWithParams("video_preview_start", "", Analytics.buildVideoParams(wallpaperInfo));
        ImageButton btnPreview = (ImageButton) findViewById(R.id.btn_preview);
        btnPreview.setVisibility(View.INVISIBLE);
        try {
            releasePlayer();
            player = new VideoPlayer();
            player.setDisplay(surfaceHolder);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // mediaplayer.prepare will execute this callback
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Loops the clip and applies the saved "mute" preference; hiding previewPanel
                    // uncovers the playing surface.
                    mp.setLooping(true);
                    SharedPreferences prefs = getSharedPreferences("lwp_app_wallpaper", MODE_PRIVATE);
                    if (prefs.getBoolean("mute", false)) {
                        mp.setVolume(0.0f, 0.0f);
                    } else {
                        mp.setVolume(1.0f, 1.0f);
                    }
                    Log.d(TAG, String.format("preview size: %d x %d", mp.getVideoWidth(), mp.getVideoHeight()));
                    previewPanel.setVisibility(View.INVISIBLE);
                }
            });
            player.setSource(VideoCache.getInstance().getVideoPath(wallpaperInfo.previewKey));
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            btnPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onImageLoaded(String url, String localPath) {
        if (wallpaperInfo.thumbUrl == null || !wallpaperInfo.thumbUrl.equals(url)) {
            return;
        }

        ImageView bgThumbView = (ImageView) findViewById(R.id.thumb);
        ImageView previewImageView = (ImageView) findViewById(R.id.preview_image);
        String imgPath = ImageCache.getInstance().getCachedPath(wallpaperInfo.thumbUrl, wallpaperInfo.key);
        Bitmap previewBg = AppUtils.decodeBitmap(imgPath);
        previewImageView.setImageBitmap(previewBg);
        previewBg = BitmapBlurer.blur(this, previewBg, 8.0F);
        if (previewBg != null) {
            bgThumbView.setImageBitmap(previewBg);
        }
    }

    @Override
    public void onProgress(String itemKey, int progress) {
        if (itemKey == null || !itemKey.equals(wallpaperInfo.key)) {
            return;
        }

        ProgressBar downloadProgress = (ProgressBar) findViewById(R.id.download_progress_bar);
        downloadProgress.setProgress(progress);
        TextView progressText = (TextView) findViewById(R.id.text_progress);
        progressText.setText(String.format(getString(R.string.text_download_video_progress_f), progress));
    }

    @Override
    public void onDownloaded(String itemKey, String localPath) {
        if (itemKey == null || !itemKey.equals(wallpaperInfo.key)) {
            return;
        }

        localVideoPath = localPath;
        Button setButton = (Button) findViewById(R.id.btn_set);
        setButton.setVisibility(View.VISIBLE);
        setButton.setText(R.string.btn_set_video);
        ProgressBar downloadProgress = (ProgressBar) findViewById(R.id.download_progress_bar);
        downloadProgress.setVisibility(View.INVISIBLE);
        TextView progressText = (TextView) findViewById(R.id.text_progress);
        progressText.setVisibility(View.INVISIBLE);
        ImageButton cancelDownloadButton = (ImageButton) findViewById(R.id.btn_cancel_download);
        cancelDownloadButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A separate listener handles the preview clip, because the activity's own callbacks accept
     * only wallpaperInfo.key. Its progress events are ignored.
     */
    private VideoCache.VideoCacheListener downloadListener = new VideoCache.VideoCacheListener() {
        @Override
        public void onProgress(String key, int percent) {

        }

        @Override
        public void onDownloaded(String key, String localPath) {
            if (key == null || !key.equals(wallpaperInfo.previewKey)) {
                return;
            }

            previewProgressBar.setVisibility(View.INVISIBLE);
            // Only a preview that startPreview requested starts playing. The flag is cleared in
            // any case.
            if (pendingPreview) {
                playPreview();
            }
            pendingPreview = false;
        }
    };
}

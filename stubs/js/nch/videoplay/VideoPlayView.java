// Stand-in for the ijkplayer video view (js.nch.videoplay.VideoPlayView): a TextureView that plays
// its path or url with android.media.MediaPlayer on its own surface. The player's info events
// (e.g. IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) go to the OnInfoListener, the end of
// playback to the OnCompletionListener.
package js.nch.videoplay;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Hears the player's info events; returns whether it handled the event.
     */
    public interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /**
     * Hears that playback reached the end.
     */
    public interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    private static class Player extends MediaPlayer implements IMediaPlayer {
    }

    private OnInfoListener infoListener;
    private OnCompletionListener completionListener;
    private Player player;
    private Surface surface;
    private String path;
    private boolean prepared;
    private boolean playWhenReady;

    public VideoPlayView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void showView() {
        setVisibility(VISIBLE);
    }

    /**
     * Drops what was playing and plays path (a file path or url) from its start.
     */
    public void start(String path) {
        stopVideo();
        this.path = path;
        playWhenReady = true;
        final Player mp = new Player();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer m) {
                prepared = true;
                if (playWhenReady) {
                    mp.start();
                }
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer m, int what, int extra) {
                return infoListener != null && infoListener.onInfo(mp, what, extra);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        // Handled here, so a failed source is not reported as a completion.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                Log.e("VideoPlayView", "play error " + what + "/" + extra + ": " + VideoPlayView.this.path);
                return true;
            }
        });
        if (surface != null) {
            mp.setSurface(surface);
        }
        try {
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e("VideoPlayView", "can not play " + path + ": " + e);
        }
    }

    /**
     * Plays on: resumes after pause, replays after the end, and reopens the last path after
     * stopVideo.
     */
    public void start() {
        playWhenReady = true;
        if (player == null) {
            if (path != null) {
                start(path);
            }
        } else if (prepared) {
            player.start();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Stops playing and frees the player; the path is kept for start().
     */
    public void stopVideo() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Stops playing, frees the player and forgets the path.
     */
    public void stopPlayVideo() {
        stopVideo();
        path = null;
    }

    public void onDestroy() {
        stopPlayVideo();
        infoListener = null;
        completionListener = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}

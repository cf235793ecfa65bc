/*
 * Runs a live wallpaper that plays a video on a loop. Each engine owns one VideoPlayer and reads
 * the "lwp_app_wallpaper" preferences: the "uri" entry names the video and "mute" sets the volume,
 * and a change to either, seen through the registered listener, reloads the video or reapplies the
 * volume. The engine points the player at the wallpaper surface whenever that surface is created
 * or changed, starts playback when shown and pauses it on a background thread when hidden.
 */
package io.cymeria.lwp.wallpaper_service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;

public class VideoWallpaperService extends WallpaperService
{
    private final Handler handler = new Handler();

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine()
    {
        // Every engine uses this same preferences file but gets its own player.
        SharedPreferences preferences = getSharedPreferences("lwp_app_wallpaper", MODE_PRIVATE);
        return new VideoEngine(getBaseContext(), preferences);
    }

    private class VideoEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private VideoPlayer player = new VideoPlayer();
        private int retryCount = 0;
        private final SharedPreferences preferences;
        private final Context context;

        private boolean visible;
        private float xOffset;

        VideoEngine(Context context, SharedPreferences preferences)
        {
            this.context = context;
            this.preferences = preferences;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            if (preferences != null)
            {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
            // Loading comes first, then applyMute sets the volume from the stored flag on the
            // loaded player.
            initMedia();
            applyMute();
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            if (preferences != null)
            {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
            player.release();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            this.visible = visible;
            if (visible)
            {
                try
                {
                    // Failures, such as when the last load never prepared the player, are only
                    // logged. The lock keeps a late pause from an earlier hide from running after it.
                    synchronized (player)
                    {
                        player.start();
                    }
                }
                catch (Exception ex)
                {
                    Log.e("lwp-wallpaperservice", "start, error found while visibility changed! " + ex.getMessage());
                }
            }
            else
            {
                // Each hide starts a new thread for the pause, so this callback does not wait on
                // the player's lock.
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            synchronized (player)
                            {
                                if (!visible)
                                {
                                    player.pause();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("lwp-wallpaperservice", "pause, error found while visibility changed! " + ex.getMessage());
                        }
                    }
                });
                t.start();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            // The player is pointed at the holder's current surface on every create and change, so
            // video keeps drawing after the surface is replaced.
            player.setSurface(holder.getSurface());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder)
        {
            super.onSurfaceCreated(holder);
            player.setSurface(holder.getSurface());
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder)
        {
            super.onSurfaceDestroyed(holder);
            // Only the flag changes here; the player is neither paused nor detached from the
            // surface.
            this.visible = false;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
        {
            Log.i("lwp-wallpaperservice", String.format("onOffsetsChanged: x-%f, y-%f", xOffset, yOffset));
            this.xOffset = xOffset;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Keys are matched ignoring case; any other key is ignored.
            if (key.equalsIgnoreCase("uri"))
            {
                loadMedia();
            }
            else if (key.equalsIgnoreCase("mute"))
            {
                applyMute();
            }
        }

        private void initMedia()
        {
            loadMedia();
        }

        private void loadMedia()
        {
            // With no preferences or no stored uri, the empty string is parsed and passed on to
            // setSource.
            Uri uri = Uri.parse("");
            if (preferences != null)
            {
                uri = Uri.parse(preferences.getString("uri", ""));
            }
            try
            {
                // setDataSource needs the idle state, so a playing player is paused, then reset to
                // idle, which reset does from any state, a new player's included.
                if (player.isPlaying())
                {
                    player.pause();
                }
                if (!player.isPlaying())
                {
                    // reset the player before loading the new source
                    player.reset();
                }

                File file = com.ipaulpro.afilechooser.utils.FileUtils.getFile(context, uri);
                if (file != null && file.isFile())
                {

                }

                // setSource also opens the uri in the player's metadata retriever to read its
                // rotation.
                player.setSource(context, uri);
                player.setLooping(true);
                // prepare is the blocking form, so the load completes on the calling thread before
                // playback starts from position 0 with looping on.
                player.prepare();
                player.seekTo(0);
                player.start();
            }
            catch (Exception ex)
            {
                Log.e("lwp-wallpaperservice", "load media failed: " + ex.getMessage());
            }
        }

        private void applyMute()
        {
            // Volume defaults to full when there are no preferences or no stored flag; mute sets
            // both channels to 0.
            boolean mute = false;
            if (preferences != null)
            {
                mute = preferences.getBoolean("mute", false);
            }

            if (player != null)
            {
                if (mute)
                {
                    player.setVolume(0, 0);
                }
                else
                {
                    player.setVolume(1.0f, 1.0f);
                }
            }
        }
    }
}

/*
 * Extends MediaPlayer so each data source is also opened in a MediaMetadataRetriever to read the
 * video's rotation, and switches to crop-to-fit scaling when the video size is reported, except
 * for a frame already taller than wide whose rotation is 90 or 270.
 */
package io.cymeria.lwp.wallpaper_service;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class VideoPlayer extends MediaPlayer implements MediaPlayer.OnVideoSizeChangedListener
{
    private int videoRotation = 0;
    private MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

    public VideoPlayer()
    {
        setOnVideoSizeChangedListener(this);
    }

    public void setSource(Context context, Uri uri) throws IOException
    {
        super.setDataSource(context, uri);
        metadataRetriever.setDataSource(context, uri);
        readRotation();
    }

    public void setSource(String mediaFile) throws IOException
    {
        super.setDataSource(mediaFile);
        metadataRetriever.setDataSource(mediaFile);
        readRotation();
    }

    /**
     * If the rotation entry is missing or not a number, parsing throws and videoRotation keeps its
     * previous value, 0 for a first source.
     */
    private void readRotation()
    {
        try
        {
            String rotationMeta = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            videoRotation = Integer.parseInt(rotationMeta);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight)
    {
        if (videoWidth == 0 || videoHeight == 0)
        {
            return;
        }
        // Example: rotation 90 with 1080 by 1920 returns here and keeps the default scaling, while
        // 1920 by 1080 gets cropping.
        if (videoRotation == 90 || videoRotation == 270)
        {
            if (videoWidth < videoHeight)
            {
                return;
            }
        }

        try
        {
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void release()
    {
        super.release();
        // A failure releasing the retriever is ignored; the player itself is already released.
        try
        {
            metadataRetriever.release();
        }
        catch (Exception ex)
        {
        }
    }
}

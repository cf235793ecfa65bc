// Stand-in for the Facebook Audience Network SDK: callbacks of a media view's video.
package com.facebook.ads;

public interface MediaViewListener {

    void onVolumeChange(MediaView mediaView, float volume);

    /** Paused. */
    void onPause(MediaView mediaView);

    /** Played. */
    void onPlay(MediaView mediaView);

    /** Went to the background in full screen. */
    void onFullscreenBackground(MediaView mediaView);

    /** Came to the foreground in full screen. */
    void onFullscreenForeground(MediaView mediaView);

    /** Left full screen. */
    void onExitFullscreen(MediaView mediaView);

    /** Entered full screen. */
    void onEnterFullscreen(MediaView mediaView);

    /** Played to its end. */
    void onComplete(MediaView mediaView);
}

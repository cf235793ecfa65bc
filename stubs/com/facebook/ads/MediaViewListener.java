// Stand-in for the Facebook Audience Network SDK: callbacks of a media view's video.
package com.facebook.ads;

public interface MediaViewListener {

    void onVolumeChange(MediaView mediaView, float volume);

    /** Paused. */
    void a(MediaView mediaView);

    /** Played. */
    void b(MediaView mediaView);

    /** Went to the background in full screen. */
    void c(MediaView mediaView);

    /** Came to the foreground in full screen. */
    void d(MediaView mediaView);

    /** Left full screen. */
    void e(MediaView mediaView);

    /** Entered full screen. */
    void f(MediaView mediaView);

    /** Played to its end. */
    void g(MediaView mediaView);
}

// Stand-in for ijkplayer's IMediaPlayer: the player that VideoPlayView's listeners hear from, and
// the info codes they look for. Video rendering start is android.media.MediaPlayer's own code;
// android.media.MediaPlayer reports no audio rendering start, so that code never comes.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START;
    int MEDIA_INFO_AUDIO_RENDERING_START = 10002;
}

/*
 * Stand-in for ijkplayer's IMediaPlayer (a native video player that no registry serves): only what
 * MainActivity uses.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}

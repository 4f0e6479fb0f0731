/*
 * Stand-in for ijkplayer's IjkVideoView (a native video renderer that no registry serves). It draws
 * no video; it keeps the player state that MainActivity reads back: start() plays what
 * setVideoURI gave and tells the prepared listener once the video is ready.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends View {
    private Uri uri;
    private IjkMediaPlayer player;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private boolean playing = false;
    private boolean muted = false;

    public IjkVideoView(Context context) {
        super(context);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        player = null;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void start() {
        if (uri == null) return;
        // Plays at once, unlike ijkplayer, where start() before preparation only records playing
        // as the target state.
        playing = true;
        if (player == null) {
            final IjkMediaPlayer prepared = player = new IjkMediaPlayer();
            post(new Runnable() {
                @Override
                public void run() {
                    if (onPreparedListener != null) onPreparedListener.onPrepared(prepared);
                }
            });
        }
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlayback() {
        playing = false;
        player = null;
    }

    public void stopBackgroundPlay() {
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    /**
     * clearTargetState is ignored, unlike in ijkplayer, where true also resets the target state.
     */
    public void release(boolean clearTargetState) {
        stopPlayback();
    }
}

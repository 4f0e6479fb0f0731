/*
 * Stand-in for ijkplayer's IjkMediaPlayer (a native video player that no registry serves): there is
 * no native library to load here, so these calls only let MainActivity's own code run.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer implements IMediaPlayer {
    /**
     * Loads nothing, unlike ijkplayer, which loads its native libraries.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public void setOption(int category, String name, long value) {
    }
}

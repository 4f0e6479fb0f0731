/*
 * Robolectric tests of the video windows that the page controls by messages, run at xhdpi density.
 * window(n) finds the n-th IjkVideoView among the children of R.id.main, and button(window) takes
 * the view right after it as that window's touch button. muted reads the window's private flag.
 * The tests cover placement, play and mute commands, the restart of a paused window, and stopping
 * video and recording while the app is in the background.
 */
package com.galvalia.aitime;

import static com.galvalia.aitime.PageShadow.messages;
import static com.galvalia.aitime.PageShadow.send;
import static com.galvalia.aitime.PageShadow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioRecord;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class VideoTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity built here.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ViewGroup main = activity.findViewById(R.id.main);

    private IjkVideoView window(int at) {
        int seen = -1;
        for (int i = 0; i < main.getChildCount(); i++) {
            // ++seen counts only video windows, so at = 0 returns the first window even when other
            // views come before it.
            if (main.getChildAt(i) instanceof IjkVideoView && ++seen == at) return (IjkVideoView) main.getChildAt(i);
        }
        return null;
    }

    private View button(IjkVideoView window) {
        // Relies on the button having been added directly after its window.
        return main.getChildAt(main.indexOfChild(window) + 1);
    }

    private static boolean muted(IjkVideoView window) {
        return ReflectionHelpers.getField(window, "muted");
    }

    @Test
    public void thePageDrivesTheWindows() {
        send(activity, "initVideo,1,http://127.0.0.1/a.mp4");
        IjkVideoView window = window(0);
        assertEquals(View.INVISIBLE, window.getVisibility());
        assertTrue(muted(window));

        // At xhdpi one dp is two pixels, so the 10 and 20 after the id become a left margin of 20
        // and a top margin of 40.
        send(activity, "switchOnVideo,1,_,10,20,100,50");
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) window.getLayoutParams();
        assertEquals(20, at.leftMargin);
        assertEquals(40, at.topMargin);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertTrue(window.isPlaying() && !muted(window));

        // The looper is idled so that any work posted by the click has run before the messages are
        // read.
        button(window).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("[videoWindowTouchedByID,1]", messages(activity).toString());

        send(activity, "videoMute,1");
        assertTrue(muted(window));
        send(activity, "videoUnmute,1");
        assertFalse(muted(window));
        send(activity, "videoPause,1");
        assertFalse(window.isPlaying());
        send(activity, "videoPlay,1");
        assertTrue(window.isPlaying());

        // When switched off, the window sits at the left edge with a right margin of the layout
        // width minus 10, which leaves it at most 10 pixels wide.
        send(activity, "switchOffVideo,1");
        at = (RelativeLayout.LayoutParams) window.getLayoutParams();
        assertEquals(0, at.leftMargin);
        assertEquals(main.getWidth() - 10, at.rightMargin);
        assertEquals(View.INVISIBLE, window.getVisibility());
        assertTrue(muted(window));

        // switchURL changes the source, then shows the window and starts it playing.
        send(activity, "switchURL,1,http://127.0.0.1/b.mp4,0,0,50,50");
        assertEquals("http://127.0.0.1/b.mp4", ReflectionHelpers.getField(window, "uri").toString());
        assertEquals(View.VISIBLE, window.getVisibility());
        assertTrue(window.isPlaying());

        // A second window exists when videoDestroy,999 runs, and afterwards window(0) finds no
        // window at all.
        send(activity, "initVideo,2,http://127.0.0.1/c.mp4");
        send(activity, "videoDestroy,1");
        assertEquals(-1, main.indexOfChild(window));
        assertFalse(window.isPlaying());
        send(activity, "videoDestroy,999");
        assertNull(window(0));
    }

    @Test
    public void thePollerRestartsAStalledWindow() throws Exception {
        send(activity, "initVideo,4,http://127.0.0.1/a.mp4");
        send(activity, "switchOnVideo,4,_,0,0,100,100");
        send(activity, "finishInitVideo,1");
        final IjkVideoView window = window(0);
        window.pause();
        // After finishInitVideo, the paused window must be playing again within 6 s. window(0) is
        // looked up afresh on each check, so a replaced view also passes.
        assertTrue(waitFor(() -> window(0) != null && window(0).isPlaying(), 6000));
        assertEquals(View.VISIBLE, window(0).getVisibility());
        send(activity, "videoDestroy,999");
    }

    @Test
    public void backgroundStopsVideoAndRecordingUntilTheAppIsBack() throws Exception {
        send(activity, "initVideo,5,http://127.0.0.1/a.mp4");
        send(activity, "switchOnVideo,5,_,0,0,100,100");
        send(activity, "aiuiEnable");
        assertTrue(waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "isRecording"), 2000));
        AudioRecord recorder = ReflectionHelpers.getField(activity, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getApplicationInfo().processName, 1, null);
        // The shadowed ActivityManager reports this process as cached, so stopping the activity
        // must stop both the video and the recording.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        controller.pause().stop();
        assertFalse(window(0).isPlaying());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());

        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // With the importance back at foreground, restart and resume must start both again.
        controller.restart().resume();
        assertTrue(window(0).isPlaying());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
        send(activity, "aiuiDisable");
    }
}

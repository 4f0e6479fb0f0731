/*
 * Tests the way into and out of the setup screen. With a video window and a recording running,
 * three clicks on the jump button start SetupActivity in a fresh task and stop the recorder. A
 * line saved in SetupActivity is the configuration that a restarted MainActivity reports to the
 * page, and the setup screen shows it again next time.
 */
package com.galvalia.aitime;

import static com.galvalia.aitime.PageShadow.messages;
import static com.galvalia.aitime.PageShadow.send;
import static com.galvalia.aitime.PageShadow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * assertEquals on getFlags needs exactly these two flags, so any extra flag on the intent
     * fails the test.
     */
    private static final int NEW_TASK_ONLY = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void threeTapsOnJumpOpenTheSetupScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        send(activity, "initVideo,3,http://127.0.0.1/a.mp4");
        send(activity, "aiuiEnable");
        assertTrue(waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "isRecording"), 2000));
        activity.findViewById(R.id.jump).performClick();
        activity.findViewById(R.id.jump).performClick();
        // Two clicks start nothing; only the third does.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.jump).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NEW_TASK_ONLY, intent.getFlags());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.main)).getChildCount());
        AudioRecord recorder = ReflectionHelpers.getField(activity, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        send(activity, "requestConfig");
        assertEquals("[API_status_:ready2, goingToSetupPage]", messages(activity).toString());

        HandlerThread thread = ReflectionHelpers.getField(activity, "thread");
        controller.destroy(); // CLEAR_TASK ends MainActivity
        // The worker HandlerThread must end within 2 s of destroy, and the recorder must be
        // released, not only stopped.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void theSavedLineIsWhatTheAppRunsWith() {
        // Nine comma-separated fields: the last three are the app id, the key and the service URL,
        // in the same places SpeechTest writes them.
        String line = "a,b,c,d,e,f,appid,key,http://127.0.0.1:1/v2/aiui";
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        EditText text = setup.findViewById(R.id.setup);
        // The box is empty because no setup.txt exists yet, so onCreate skipped readText.
        assertEquals("", text.getText().toString());
        text.setText(line);
        setup.findViewById(R.id.save).performClick();

        Intent intent = shadowOf(setup).getNextStartedActivity();
        assertEquals(NEW_TASK_ONLY, intent.getFlags());
        // Building MainActivity from the captured intent plays the part of Android launching it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        send(activity, "requestConfig");
        assertEquals("[" + line + "]", messages(activity).toString());
        // A new SetupActivity reads back the file that the click wrote.
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(line, ((EditText) again.findViewById(R.id.setup)).getText().toString());
    }
}

/*
 * End-to-end speech tests. Before all tests, a spoken "hello world" is synthesised with espeak-ng
 * and converted by sox to raw 16 kHz 16-bit mono PCM. A speech server is then started on a free
 * port from stubs/speech/SpeechServer.java, with app id "appid" and key "key". Each test writes
 * setup.txt pointing the app at a port, launches MainActivity, feeds the PCM to the microphone
 * through PageShadow, and waits for the messages the app sends to the page. All tests share the
 * server process, which is destroyed after the last one.
 */
package com.galvalia.aitime;

import static com.galvalia.aitime.PageShadow.messages;
import static com.galvalia.aitime.PageShadow.microphone;
import static com.galvalia.aitime.PageShadow.send;
import static com.galvalia.aitime.PageShadow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

/** Runs against the speech service stand-in (stubs/speech) with pocketsphinx behind it. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private static int port;
    private static Process service;
    private static byte[] hello;

    private static void run(String... command) throws Exception {
        // Waits for the tool to finish and fails the setup on a nonzero exit code. The tool's
        // output goes to the test console.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return, so the port can
        // be bound again by the server, or left unbound for the offline check.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startService() throws Exception {
        File wav = File.createTempFile("hello", ".wav");
        File raw = File.createTempFile("hello", ".raw");
        run("espeak-ng", "-v", "en-us+m3", "-s", "140", "-w", wav.getPath(), "hello world");
        run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.getPath());
        hello = Files.readAllBytes(raw.toPath());
        port = freePort();
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/speech/SpeechServer.java",
                "" + port, "appid", "key").inheritIO().start();
        // Tries to connect every 100 ms until the server accepts. After 301 failed attempts, about
        // 30 s, the last connection error fails the setup.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    private MainActivity launch(String key, int port) throws Exception {
        File setup = new File(RuntimeEnvironment.getApplication().getFilesDir(), "setup.txt");
        // Six empty fields come before the app id, the key and the URL. Only the key and the URL's
        // port change between tests.
        Files.write(setup.toPath(), (",,,,,,appid," + key + ",http://127.0.0.1:" + port + "/v2/aiui").getBytes());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean result(MainActivity activity) {
        // True once any message begins with API_result_:, the prefix that carries recognised text.
        for (String message : messages(activity)) if (message.startsWith("API_result_:")) return true;
        return false;
    }

    @Test
    public void anUtteranceBecomesTextOnThePage() throws Exception {
        final MainActivity activity = launch("key", port);
        microphone(hello);
        send(activity, "aiuiEnable");
        assertTrue(waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "isRecording"), 2000));
        send(activity, "aiuiEnable"); // asked again while recording: the file being written stays
        assertTrue(waitFor(() -> result(activity), 30000));
        assertTrue(messages(activity).contains("API_status_:recording2"));
        // By the time the result arrives, the page has had three ready2 statuses, and the
        // recognised text is the fifth message.
        assertEquals(3, Collections.frequency(messages(activity), "API_status_:ready2"));
        assertEquals("API_result_:hello world", messages(activity).get(4));

        send(activity, "aiuiDisable");
        AudioRecord recorder = ReflectionHelpers.getField(activity, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        assertTrue(waitFor(() -> !ReflectionHelpers.<Boolean>getField(activity, "isRecording"), 2000));
        recorder.release(); // a recorder that cannot start, as without the microphone permission
        send(activity, "aiuiEnable");
        // Enabling with a released recorder adds no ready2 status, so the count stays at three.
        assertEquals(3, Collections.frequency(messages(activity), "API_status_:ready2"));
    }

    @Test
    public void aWrongKeyGetsNoText() throws Exception {
        final MainActivity activity = launch("wrong", port);
        microphone(hello);
        send(activity, "aiuiEnable");
        // With the wrong key the app still reports ready twice, but no result comes within the
        // next 3 s.
        assertTrue(waitFor(() -> Collections.frequency(messages(activity), "API_status_:ready2") == 2, 30000));
        assertFalse(waitFor(() -> result(activity), 3000));
        send(activity, "aiuiDisable");
    }

    @Test
    public void theOnlineCheckFollowsTheService() throws Exception {
        final MainActivity online = launch("key", port);
        send(online, "haveAIUI,1");
        assertTrue(waitFor(() -> messages(online).contains("API_status_:online"), 5000));

        // A fresh port from freePort() has nothing listening, so the service can't be reached.
        final MainActivity offline = launch("key", freePort());
        send(offline, "haveAIUI,1");
        assertTrue(waitFor(() -> messages(offline).size() >= 1, 5000));
        send(offline, "haveAIUI,1"); // a reloaded page asks again: one poll goes on, not two
        // For 4.5 s after the second request, the page gets at most three messages, and all of
        // them are offline statuses.
        assertFalse(waitFor(() -> messages(offline).size() > 3, 4500));
        assertEquals(Collections.nCopies(3, "API_status_:offline"), messages(offline));
    }
}

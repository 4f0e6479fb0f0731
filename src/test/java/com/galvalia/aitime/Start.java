/*
 * Copies the files tree and sets up the microphone before the activity is built, so MainActivity
 * finds both at its first onCreate. Each page line is then sent, and the answers to it are printed
 * at once. A final loop keeps running the main looper and prints new messages, pushing the quiet
 * deadline 5 s forward each time something arrives.
 */
package com.galvalia.aitime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: does the host's part and no more. It puts the files of -Dfiles=DIR into the app's files
 * folder, feeds -Dmic=FILE (raw 16 kHz 16-bit mono PCM) to the microphone, launches MainActivity
 * as Android does, hands each line of -Dpage=FILE to messageToApp.postMessage, and prints the page
 * loaded and every message sent to the page until the app has been quiet for 5 s (60 s at most).
 * Run: mvn -q test -Dtest=Start -Dfiles=DIR -Dmic=FILE -Dpage=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Index of the first message not yet printed. Every print call shares it, so each message is
     * printed exactly once.
     */
    private int printed = 0;

    private boolean print(List<String> messages) {
        // Returns whether anything new was printed, which the final loop uses to restart its quiet
        // period.
        boolean any = printed < messages.size();
        while (printed < messages.size()) System.out.println("callJS: " + messages.get(printed++));
        return any;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("files") != null) {
            final Path from = Paths.get(System.getProperty("files"));
            // Files.walk yields the root first and each folder before its contents, so folders
            // exist before files are copied into them. Files.copy throws if the target file
            // already exists.
            for (Path file : (Iterable<Path>) Files.walk(from)::iterator) {
                File to = new File(app.getFilesDir(), from.relativize(file).toString());
                if (Files.isDirectory(file)) to.mkdirs();
                else Files.copy(file, to.toPath());
            }
        }
        // Installed with targetSdk 22, the app holds its permissions from the start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (System.getProperty("mic") != null) {
            PageShadow.microphone(Files.readAllBytes(Paths.get(System.getProperty("mic"))));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("page: " + shadowOf(activity.webview).getLastLoadedUrl());
        List<String> messages = PageShadow.messages(activity);
        if (System.getProperty("page") != null) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
                if (line.isEmpty()) continue;
                System.out.println("postMessage: " + line);
                PageShadow.send(activity, line);
                print(messages);
            }
        }
        long end = System.currentTimeMillis() + 60000;
        long quiet = System.currentTimeMillis() + 5000;
        // Ends at the earlier of the quiet deadline and the 60 s cap. For example, messages at 3 s
        // and 7 s move the quiet end to 12 s.
        while (System.currentTimeMillis() < Math.min(quiet, end)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (print(messages)) quiet = System.currentTimeMillis() + 5000;
            Thread.sleep(50);
        }
    }
}

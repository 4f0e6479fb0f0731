/*
 * Robolectric tests of MainActivity's start page choice, the timer on the jump button and the file
 * commands the page sends through the messageToApp bridge. Each test writes its input files into
 * the app's files folder with write(), launches a fresh activity with launch(), and reads the
 * answers through PageShadow, which records every message the app sends to the page.
 */
package com.galvalia.aitime;

import static com.galvalia.aitime.PageShadow.messages;
import static com.galvalia.aitime.PageShadow.send;
import static com.galvalia.aitime.PageShadow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final String files = RuntimeEnvironment.getApplication().getFilesDir().toString();

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String startPage() {
        return shadowOf(launch().webview).getLastLoadedUrl();
    }

    private void write(String name, String text) throws Exception {
        // Makes the parent folders first, so nested paths such as html/html/stylesheets can be
        // written into an empty files folder.
        new File(files, name).getParentFile().mkdirs();
        Files.write(new File(files, name).toPath(), text.getBytes());
    }

    @Test
    public void startPageFollowsTheStoredProjectAndItsToken() throws Exception {
        assertEquals("file:///android_asset/index.html", startPage());

        StringBuilder page = new StringBuilder("<html>");
        while (page.length() < 1500) page.append("<p>stored project</p>");
        write("html/html/index.html", page.toString());
        write("html/html/token.txt", "not the token");
        // A token that isn't the MD5 of the page's first 1024 characters gives the red page, and a
        // matching one gives the dark page.
        assertEquals("file:///android_asset/indexRed.html", startPage());

        write("html/html/token.txt", MainActivity.MD5(page.substring(0, 1024)));
        assertEquals("file:///android_asset/indexDark.html", startPage());
        assertFalse(new File(files, "tokenMark.txt").exists());
    }

    @Test
    public void jumpHidesItselfAfterThreeSeconds() throws Exception {
        final MainActivity activity = launch();
        final View jump = activity.findViewById(R.id.jump);
        assertEquals(View.VISIBLE, jump.getVisibility());
        // After sleeping 2.5 s, one check shows the button still visible before 3 s. The next
        // wait, of up to 1.5 s, lets the main looper run the hide.
        Thread.sleep(2500);
        assertFalse(waitFor(() -> jump.getVisibility() == View.GONE, 0));
        assertTrue(waitFor(() -> jump.getVisibility() == View.GONE, 1500));
    }

    @Test
    public void pageFileCommands() throws Exception {
        write("html/html/stylesheets/index.bak", "old css");
        write("html/html/index.bak", "old html");
        write("html/html/resources/Dynamic/effects.xml", "<effects/>");
        MainActivity activity = launch();

        // The save payload is JSON with html and css strings. The comma inside the html shows the
        // message isn't split on commas.
        send(activity, "VNDUIDMODE:SAVE{\"html\":\"<p>a, b</p>\",\"css\":\"p{}\"}");
        assertEquals("<p>a, b</p>", SetupActivity.readText(files + "/html/html/index.html"));
        assertEquals("p{}", SetupActivity.readText(files + "/html/html/stylesheets/index.css"));
        assertEquals("[DUIDMODESAVEDOK]", messages(activity).toString());

        // A save without css and the REST command add no message, and index.html keeps the earlier
        // content.
        send(activity, "VNDUIDMODE:SAVE{\"html\":\"<p>no css</p>\"}");
        send(activity, "VNDUIDMODE:REST");
        assertEquals(1, messages(activity).size());
        assertEquals("<p>a, b</p>", SetupActivity.readText(files + "/html/html/index.html"));

        send(activity, "VNDUIDMODE:READ");
        // READ answers with its own name followed by the text of resources/Dynamic/effects.xml.
        // LOAD sends back index.bak and stylesheets/index.bak, each after its marker.
        send(activity, "VNDUIDMODE:LOAD");
        assertEquals("VNDUIDMODE:READ<effects/>", messages(activity).get(1));
        assertEquals("SENDINGBACKHTMLold htmlSENDINGBACKCCSSold css", messages(activity).get(2));
    }
}

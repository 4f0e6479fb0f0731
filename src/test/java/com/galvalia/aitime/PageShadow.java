/*
 * Test helpers built around a WebView shadow that records the app's messages to the page. send
 * posts a message through the JavaScript bridge and then runs the main looper. microphone feeds
 * fixed PCM to every AudioRecord. waitFor polls a condition while letting queued main-thread work
 * run. messages casts the extracted shadow to PageShadow without checking it.
 */
package com.galvalia.aitime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test shadow of WebView: keeps, for each WebView, every message that the app sends to the page
 * with javascript:callJS(...), in order; Robolectric's own shadow keeps only the last URL.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * A copy-on-write list, so a test can iterate over it while new messages are added without
     * getting a ConcurrentModificationException.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:callJS(")) {
            try {
                // 18 is the length of "javascript:callJS(", and the last character dropped is the
                // closing parenthesis. The argument must be a JSON string literal:
                // javascript:callJS("ok") records ok, while other values or bad JSON throw.
                messages.add((String) new JSONTokener(url.substring(18, url.length() - 1)).nextValue());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static List<String> messages(MainActivity activity) {
        return ((PageShadow) Shadow.extract(activity.webview)).messages;
    }

    /** Hands a message to the bridge messageToApp as the page's script does. */
    static void send(MainActivity activity, String message) {
        ((MainActivity.JSInterface) shadowOf(activity.webview).getJavascriptInterface("messageToApp"))
                .postMessage(message);
        // Idling runs whatever the bridge posted to the main thread, so its effects are visible as
        // soon as send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds the PCM to the microphone, then silence, at most a frame each 10 ms. */
    static void microphone(final byte[] pcm) {
        final AtomicInteger at = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                // One offset is shared by all reads and recorders. For example, with 3200 bytes of
                // PCM and 1280-byte reads, the third read copies 640 bytes and zero-fills the
                // other 640, and later reads are all zeros. The Math.min on the source index keeps
                // it in range once the offset passes the end.
                int from = at.getAndAdd(length);
                int n = Math.max(0, Math.min(length, pcm.length - from));
                System.arraycopy(pcm, Math.min(from, pcm.length), buffer, offset, n);
                Arrays.fill(buffer, offset + n, offset + length, (byte) 0);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports a full read, so the recorder never sees a short or failed read.
                return length;
            }
        });
    }

    /** Lets the main looper run until the condition holds or the time is up. */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            // Even with millis at 0, the condition is checked once after one idle. waitFor returns
            // true as soon as the condition holds.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }
}

/*
 * Stand-in for the cloud speech service, which cannot be reached here. It takes the app's POST on
 * /v2/aiui, checks the signed headers (X-Appid, and X-CheckSum = lowercase hex MD5 of
 * API_KEY + X-CurTime + X-Param) and hands the body, raw 16 kHz 16-bit mono PCM, to Debian's
 * pocketsphinx for the text. Any other request gets an empty data and a desc that says why.
 *
 * Run: java stubs/speech/SpeechServer.java PORT APPID API_KEY
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SpeechServer {
    public static void main(String[] args) throws IOException {
        final String appId = args[1];
        final String apiKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v2/aiui", (HttpExchange exchange) -> {
            byte[] audio = exchange.getRequestBody().readAllBytes();
            Headers headers = exchange.getRequestHeaders();
            String answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = error("POST only");
            } else if (!appId.equals(headers.getFirst("X-Appid"))) {
                answer = error("illegal X-Appid");
            } else if (!md5(apiKey + headers.getFirst("X-CurTime") + headers.getFirst("X-Param"))
                    .equals(headers.getFirst("X-CheckSum"))) {
                answer = error("illegal X-CheckSum");
            } else {
                String text = recognize(audio).replace("\\", "\\\\").replace("\"", "\\\"");
                answer = "{\"code\":\"0\",\"desc\":\"success\",\"data\":[{\"text\":\"" + text + "\"}]}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("speech service stand-in on 127.0.0.1:" + args[0] + "/v2/aiui");
    }

    private static String error(String why) {
        return "{\"code\":\"10000\",\"desc\":\"" + why + "\",\"data\":[]}";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The words pocketsphinx finds in the audio, one utterance after another. */
    private static String recognize(byte[] audio) throws IOException {
        File raw = File.createTempFile("utterance", ".raw");
        try {
            Files.write(raw.toPath(), audio);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(),
                    "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String words = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return words.trim().replaceAll("\\s+", " ");
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            raw.delete();
        }
    }
}

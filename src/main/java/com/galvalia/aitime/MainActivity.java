/*
 * Hosts a full-screen WebView page and gives it native features through a JavaScript bridge:
 * microphone speech sent to a remote endpoint, an online/offline poll, file saves and reads, and
 * native video windows drawn over the page. The page calls postMessage on the "messageToApp"
 * interface, and every reply goes back through sendMessageToJS, which runs the page's callJS
 * function on the WebView thread. Microphone frames are read on the StartRecording HandlerThread
 * and cut into utterances by a volume threshold. Each utterance is written to recording.pcm and
 * posted with checksum headers, and the text of the reply goes back to the page. Video windows
 * live in parallel arrays indexed by the id the page sends, and a timer restarts any window that
 * stalls. onStop and onStart pause and resume recording and playback around background periods,
 * and three taps on the skip button tear everything down and open SetupActivity.
 */
package com.galvalia.aitime;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MainActivity extends AppCompatActivity {
    /**
     * URL loaded into the WebView. It starts as the bundled index.html, and checkProject may
     * replace it before onCreate loads it.
     */
    private String mFilePath;
    /**
     * Hidden by a timer 3 s after start. Until then, three taps on it open the setup screen.
     */
    private Button jump;//跳过
    private Timer timer = null;
    private TimerTask task = null;
    /**
     * Raw text of setup.txt, sent back unchanged when the page asks with "requestConfig". It stays
     * empty when the file is missing.
     */
    private String setupString = "";
    /**
     * Taps on the skip button. Nothing resets it, so every tap from the third on repeats the
     * switch to the setup screen.
     */
    int count = 0;//点击次数
    WebView webview;
    private RelativeLayout backframe;

    /**
     * Layout params for each video window, indexed by the page's video id. initVideoWindowPublic
     * creates them and switchOnVideoPublic changes their margins in place, so the view and its
     * button share one object.
     */
    private RelativeLayout.LayoutParams[] params;
    private IjkMediaPlayer mediaPlayer;

    private Handler mHandler = null;
    private HandlerThread thread = null;
    private AudioRecord audioRecord = null;
    /**
     * Set in onCreate to AudioRecord's minimum buffer. It is also the size of every frame the
     * recording loop reads, writes and measures.
     */
    private int BUFFER_SIZE = 0; // 缓冲区字节大小
    /**
     * The page's last aiuiEnable/aiuiDisable choice. It is kept even while in the background, so
     * onStart can restart recording after a return.
     */
    private boolean audioNeedOpen = false;
    private String FILE_PATH = "";
    private Timer timerAIUI = null;
    private TimerTask taskAIUI = null;
    /**
     * Display density. It turns the page's CSS-pixel rectangles into device pixels in
     * switchOnVideoPublic.
     */
    private float Scale = 0.0f;
    private int windowWidth, windowHeight;
    private String path;

    /**
     * Guards checkVideoView so the restart timer is scheduled once, even if the page sends
     * finishInitVideo several times.
     */
    private boolean finishInitVideo = false; // 是否已经完成视频初始化

    /**
     * Once true, postMessage drops every message from the page.
     */
    private boolean goToSetupPage = false; // 是否去往配置界面

    /**
     * Static and mutable, so non-empty fields 6 and 7 of setup.txt replace these in readSetupFile.
     * buildHeader reads the values in force at call time.
     */
    private static String APPID = "YOUR_APP_ID";
    private static String API_KEY = "YOUR_API_KEY";

    /**
     * Target for both the utterance upload in httpPost and the bare reachability POST in
     * requestAIUI.
     */
    private static String URL = "https://openapi.xfyun.cn/v2/aiui";

    private static final String SCENE = "main";

    private static final String AUTH_ID = "YOUR_AUTH_ID";

    private static final String DATA_TYPE = "audio";

    private static final String SAMPLE_RATE = "16000";

    private static final String PERS_PARAM = "{\\\"auth_id\\\":\\\"" + AUTH_ID + "\\\"}";

    private static final String AUE = "raw";


    /**
     * Reachability score. Each poll lowers it by one, floored at zero, and a reply with a
     * non-empty "desc" sets it to 3. Example: after the last good reply the next ticks see 2 and 1
     * and report online, and the third sees 0 and reports offline, about 7 s at 3.5 s per tick.
     */
    private int apiAIUICounter;


    /**
     * Written only in onStop. onStart resumes recording and video only when the previous onStop
     * found the whole app in the background, not on a plain activity switch.
     */
    private boolean isCurrentRunningForeground = true; // 当前是否前台

    private Timer timerVideo = null;
    private TimerTask taskVideo = null;
    /**
     * While true, the page's video commands and aiuiEnable/aiuiDisable leave the recorder and
     * players alone, and the restart timer skips every window.
     */
    private boolean isRunningInBackground = false; // 跑在后台

    /**
     * Body of the recording loop. It is posted to the StartRecording thread by startRecording and
     * reads frames until isRecording turns false. Each utterance goes into recording.pcm and is
     * uploaded through accessAIUI, then the file is emptied for the next one.
     */
    Runnable RecordingRunnable = new Runnable() {

        @Override
        public void run() {
            File audiofile = new File(path, "recording.pcm");
            byte[] data = new byte[BUFFER_SIZE];
            FileOutputStream outStream = null;
            // Consecutive quiet frames since speech began. Any loud frame resets it to 0.
            int audioLevelLow = 0;
            // Frames written since the current utterance began. Quiet frames before speech are
            // never counted.
            int audioCount = 0;
            // True from the first loud frame until the utterance is sent. Until then, quiet frames
            // are dropped.
            boolean haveRecord = false;

            try {
                outStream = new FileOutputStream(audiofile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (null != outStream) {
                // Runs on the StartRecording HandlerThread until a caller clears isRecording, which
                // startRecording sets before posting this. If the file cannot be opened, the loop
                // never starts.
                while (isRecording) {
                    // 获取数据到缓冲区  并且返回实际的读取大小
                    int result = audioRecord.read(data, 0, BUFFER_SIZE);
                    // 如果读取音频数据没有出现错误， 就将数据写入到文件
                    if (AudioRecord.ERROR_INVALID_OPERATION != result) {
                        // Loudness on the 10·log10 scale of calculateVolume. Frames below 17 count
                        // as silence.
                        double volume = calculateVolume(data);
                        if (volume < 17) {
                            if (haveRecord) {
                                ++audioLevelLow;
                            } else { // 音量太小而且还没说话，不做处理
                                // Leading silence is not written, so each upload starts at the
                                // first loud frame.
                                continue;
                            }
                        } else {
                            if (!haveRecord) {
                                haveRecord = true;
                                // Tells the page that speech was detected, once per utterance.
                                sendMessageToJS("API_status_:recording2");
                            }
                            audioLevelLow = 0;
                        }
                        // Both the loud frames and the trailing quiet frames of an utterance are
                        // written, so the upload keeps the pause that ended it.
                        ++audioCount;
                        try {
                            outStream.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (haveRecord) { // 说过话以后才考虑结果的处理
                            // Frame length depends on BUFFER_SIZE. For example, a 1280-byte frame
                            // is 640 samples at 16000 Hz, or 40 ms, so 120 frames is about 4.8 s
                            // and 25 quiet frames about 1 s.
                            if (audioCount >= 120 || audioLevelLow >= 25) { // 录满120帧，或者连续25帧静音，就开始处理这个文件
                                haveRecord = false;
                                audioCount = 0;
                                try {
                                    outStream.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                sendMessageToJS("API_status_:ready2");
                                // Runs on this thread. It reads the whole file and queues the
                                // upload before the file below is deleted, so the request carries
                                // this utterance only.
                                accessAIUI();
                                try {
                                    outStream.close();
                                    // Deleting and reopening empties the file, so the next
                                    // utterance does not append to the one just sent.
                                    audiofile.delete(); // 结果已经处理完毕，删除原来的文件
                                    outStream = new FileOutputStream(audiofile);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached once the loop ends, so the last open stream is closed even when a
                // partial utterance was never sent.
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏参数必须放在setContentView之前
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        path = getFilesDir().toString();
        goToSetupPage = false;
        jump = findViewById(R.id.jump);//跳过mainActivty
        jump.setOnClickListener(new MyOnClickListener());

        // TimerTask runs on the timer's own thread, so hiding the button is posted to the main
        // looper.
        timer = new Timer();
        task = new TimerTask() {//定时任务
            @Override
            public void run() {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        jump.setVisibility(View.GONE);
                    }
                });
            }
        };
        timer.schedule(task, 3000L);//延迟3秒

        mFilePath = "file:///android_asset/index.html";

        // Must run before loadUrl, because it may swap mFilePath for a copied project page or a
        // warning page. readSetupFile then fills setupString and may override the credentials.
        checkProject();

        readSetupFile();


        webview = findViewById(R.id.webview1);
        jump.bringToFront();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page reaches JSInterface as window.messageToApp, and replies come back through its
        // callJS function.
        webview.addJavascriptInterface(new JSInterface(), "messageToApp");//这个是调 Android
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(mFilePath);

        int frequency = 16000;

        int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        //let the recorder know pcm bit precision
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        // 16 kHz mono 16-bit PCM, the format the upload sends as raw audio. The same size is used
        // for the recorder and for each read.
        BUFFER_SIZE = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                channelConfiguration, audioEncoding, BUFFER_SIZE);

        // StartRecording 线程
        thread = new HandlerThread("StartRecording");
        thread.start();
        // 获得到 StartRecording 的 Looper
        mHandler = new Handler(thread.getLooper());

        // The native player libraries must load before any IjkVideoView or IjkMediaPlayer is used.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        // The page's video ids index these arrays directly, so only ids 0..999 work. Other ids
        // throw. Id 999 is also the "all windows" value of destroyVideoWindow.
        videoView = new IjkVideoView[1000];
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOption(1, "reconnect", 1L);


        videoMap = new HashMap<String, String>();


        backframe = findViewById(R.id.main);
        params = new RelativeLayout.LayoutParams[1000];
        preparedListener = new IMediaPlayer.OnPreparedListener[1000];
        videoButton = new Button[1000];
        videoIsPlaying = new boolean[1000];
        for (int i = 0; i < 1000; i++) {
            videoView[i] = null;
            videoIsPlaying[i] = false;
        }
        // For example, a density of 2.0 turns a 100 CSS-pixel width into 200 device pixels.
        Scale = getWindow().getContext().getResources().getDisplayMetrics().density; // 获取设备像素比
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs only after an onStop that saw the app leave the foreground. It restores recording
        // if the page still wants it, and restarts the windows that were on screen.
        if (!isCurrentRunningForeground) {
            isRunningInBackground = false; // 一切恢复正常
            if (audioNeedOpen) {
                startRecording(); // 打开录音
            }
            for (int i = 0; i < 1000; ++i) {
                if (videoView[i] != null) {
                    if (videoView[i].getVisibility() == View.VISIBLE) {
                        videoView[i].start();
                    }
                }
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Decides whether this stop means the app went to the background, as opposed to another of
        // its own activities covering this one.
        isCurrentRunningForeground = isRunningForeground();
        if (!isCurrentRunningForeground) {
            // 某些后台启用功能关闭
            isRunningInBackground = true;
            // The flag is cleared before stop so the loop on the recording thread exits.
            if (isRecording) {
                isRecording = false;
                stopRecording();
            }
            for (int i = 0; i < 1000; ++i) {
                if (videoView[i] != null) {
                    // Every created window stops, visible or not. onStart restarts only the
                    // visible ones.
                    videoView[i].stopPlayback();
                    videoView[i].stopBackgroundPlay();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing outlives the activity: the loop ends, the recorder is released, the
        // StartRecording thread quits and the timers stop.
        isRecording = false;
        stopRecording();
        audioRecord.release();
        thread.quit();
        if (timer != null) timer.cancel();
        if (timerVideo != null) timerVideo.cancel();
        if (timerAIUI != null) timerAIUI.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops recording, removes all video windows (999) and ends the process. Other keys
        // get the default handling.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isRecording) {
                isRecording = false;
                stopRecording();
            }
            destroyVideoWindow(999);
            finish();
            System.exit(0);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * True when a process marked IMPORTANCE_FOREGROUND has this app's process name.
     */
    public boolean isRunningForeground() {
        boolean isRunningForeground = false;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
        // 枚举进程
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcessInfo.processName.equals(this.getApplicationInfo().processName)) {
                    isRunningForeground = true;
                    break;
                }
            }
        }
        return isRunningForeground;
    }

    /**
     * Picks the start page. If tokenMark.txt already holds "VNPRJOK", the copied project page
     * loads. Otherwise the first 1024 characters of html/html/index.html, wrapped in a prefix and
     * suffix, are hashed and compared with token.txt. A match writes the mark, backs up index.html
     * and index.css as .bak files, and loads the project page. The unsalted hash selects
     * indexDark.html, a mismatch selects indexRed.html, and the bundled index.html loads only when
     * index.html is empty or missing and token.txt reads as empty.
     */
    private boolean checkProject() {
        boolean prjOK = false; // PRJ 已经初始化
        String thisPath = getFilesDir().toString();

        String tokenMarkPath, indexPath, prjTokenPath;
        String indexMD5, CSSMD5;
        tokenMarkPath = thisPath + "/tokenMark.txt";
        String projectTokenMark = readFile(tokenMarkPath);
        if (projectTokenMark.equals("VNPRJOK")) {
            mFilePath = "file://" + thisPath + "/html/html/index.html";
            prjOK = true;
        } else {
            indexPath = thisPath + "/html/html/index.html";
            indexMD5 = "";
            CSSMD5 = "";
            String indexString = readFile(indexPath);
            if (indexString.length() > 0) {
                // Only the first 1024 characters are checked. For example, a 5000-character page
                // is hashed over characters 0..1023.
                int checkLength = Math.min(1024, indexString.length());
                indexMD5 = indexString.substring(0, checkLength);
                String specialCode = "YOUR_SALT_PREFIX";
                String right = "YOUR_SALT_SUFFIX";
                indexMD5 = specialCode + indexMD5 + right;
                CSSMD5 = MD5(indexMD5);
                indexMD5 = MD5(indexString.substring(0, checkLength));
            }
            prjTokenPath = thisPath + "/html/html/token.txt";
            String prjToken = readFile(prjTokenPath);
            if (indexString.length() > 0 && prjToken.equals(CSSMD5)) {
                // After the mark is written, later starts skip the hash check even if index.html
                // changes.
                writeFile(tokenMarkPath, "VNPRJOK");
                writeFile(thisPath + "/html/html/index.bak", indexString);
                String CSSString = readFile(thisPath + "/html/html/stylesheets/index.css");
                writeFile(thisPath + "/html/html/stylesheets/index.bak", CSSString);
                mFilePath = "file://" + thisPath + "/html/html/index.html";
                prjOK = true;
            } else if (indexString.length() > 0 && prjToken.equals(indexMD5)) {//再次验证是否使用了自己修改的 index 文件
                mFilePath = "file:///android_asset/indexDark.html";
            } else if (!prjToken.equals(CSSMD5)) {
                mFilePath = "file:///android_asset/indexRed.html"; // 红字
            } else {
                mFilePath = "file:///android_asset/index.html";
            }
        }
        return prjOK;
    }


    /**
     * Returns "" when the file does not exist or reading fails. Callers test length or compare
     * strings instead of handling errors.
     */
    private String readFile(String filePath) {
        String returnStr = "";
        try {
            File file = new File(filePath);
            if (file.exists()) {
                returnStr = SetupActivity.readText(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnStr;
    }

    /**
     * Overwrites the whole file with the text in the platform default charset. Returns false and
     * logs on any failure.
     */
    public boolean writeFile(String filePath, String fileText) {
        boolean returnValue;
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(fileText.getBytes());
            fos.close();
            returnValue = true;
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Starts a 5 s poll that revives windows the page considers playing but whose player has
     * stopped. On the main thread each such window is detached and re-added, visible ones at their
     * page rectangle and hidden ones parked, and is then restarted. Paused windows have
     * videoIsPlaying false and are left alone.
     */
    private void checkVideoView() {
        final RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindowsWidthHeight();
        par.leftMargin = 0;
        par.topMargin = 0;
        // Parking layout: only a 10×10 px box is left in the top-left corner. For example, a
        // 1080×1920 window gives margins of right 1070 and bottom 1910.
        par.rightMargin = windowWidth - 10;
        par.bottomMargin = windowHeight - 10;
        timerVideo = new Timer();
        taskVideo = new TimerTask() {//定时任务
            @Override
            public void run() {
                for (int i = 0; i < 1000; ++i) {
                    // Skipped while in the background, so windows stopped by onStop are not
                    // restarted behind the user.
                    if (videoView[i] != null && !isRunningInBackground) {
                        if (videoIsPlaying[i]) {
                            if (!videoView[i].isPlaying()) {
                                final int id = i;
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoView[id].stopPlayback();
                                        videoView[id].stopBackgroundPlay();
                                        backframe.removeView(videoButton[id]);
                                        backframe.removeView(videoView[id]);
                                        if (videoView[id].getVisibility() == View.VISIBLE) {
                                            backframe.addView(videoView[id], params[id]);
                                            backframe.addView(videoButton[id], params[id]);
                                            videoView[id].setVisibility(View.VISIBLE);
                                            videoButton[id].setVisibility(View.VISIBLE);
                                        } else {
                                            backframe.addView(videoView[id], par);
                                            backframe.addView(videoButton[id], par);
                                            videoView[id].setVisibility(View.INVISIBLE);
                                            videoButton[id].setVisibility(View.INVISIBLE);
                                        }
                                        videoIsPlaying[id] = true;
                                        videoView[id].start();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        timerVideo.schedule(taskVideo, 5000L, 5000L);//延迟5秒  每5秒轮询一次
    }

    /**
     * Callable from any thread, because the call is posted to the WebView. JSONObject.quote makes
     * the text a JavaScript string literal, so quotes, commas and newlines in file contents reach
     * callJS intact.
     */
    private void sendMessageToJS(final String message) {
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl("javascript:callJS(" + JSONObject.quote(message) + ")");
            }
        });
    }

    public class JSInterface {
        @JavascriptInterface
        public void getResult(String str) {

        }

        /**
         * A 15-character "VNDUIDMODE:" prefix selects a file command. Otherwise the message is
         * split on commas, and the first field picks the command. A URL sent this way cannot
         * contain commas.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            if (goToSetupPage) return; // 如果前往设定页面，那么跳过此句程序
            String[] messageFromJS = message.split(",");
            // 前15个字符为 VNDUIDMODE:SAVE / READ / LOAD / REST 时按文件操作命令处理
            if (message.length() >= 15) {
                String headString = message.substring(0, 15);
                if (headString.equals("VNDUIDMODE:SAVE")) {
                    // The rest of the message must be JSON with "html" and "css" strings. If
                    // parsing fails nothing is written, no reply is sent, and the message goes on
                    // to the comma commands below.
                    String contentString = message.substring(15);
                    try {
                        JSONObject jObject = new JSONObject(contentString);
                        String htmlData = jObject.getString("html");
                        String cssData = jObject.getString("css");
                        writeFile(path + "/html/html/index.html", htmlData);
                        writeFile(path + "/html/html/stylesheets/index.css", cssData);
                        sendMessageToJS("DUIDMODESAVEDOK");
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (headString.equals("VNDUIDMODE:READ")) {
                    // Replies with effects.xml after the same tag, or with the tag alone if the
                    // file is missing.
                    String effectsContent = readFile(path + "/html/html/resources/Dynamic/effects.xml");
                    String userSendingData = "VNDUIDMODE:READ" + effectsContent;
                    sendMessageToJS(userSendingData);
                    return;
                } else if (headString.equals("VNDUIDMODE:LOAD")) {
                    String htmlBackupContent = readFile(path + "/html/html/index.bak");
                    String cssBackupContent = readFile(path + "/html/html/stylesheets/index.bak");
                    // The page splits the reply at the SENDINGBACKHTML and SENDINGBACKCCSS markers
                    // to get the two backups written by checkProject.
                    String userSendingData = "SENDINGBACKHTML" + htmlBackupContent + "SENDINGBACKCCSS" + cssBackupContent;
                    sendMessageToJS(userSendingData);
                    return;
                } else if (headString.equals("VNDUIDMODE:REST")) {
                    return;
                }
            }

            if (messageFromJS.length == 1) {
                if (message.equals("requestConfig")) {
                    sendMessageToJS(setupString);
                } else if (message.equals("aiuiEnable")) {
                    // The wish is recorded even while in the background, so onStart can turn the
                    // microphone on later.
                    audioNeedOpen = true;
                    if (!isRunningInBackground) {
                        if (startRecording()) { // 录音功能打开
                            sendMessageToJS("API_status_:ready2");
                        }
                    }
                } else if (message.equals("aiuiDisable")) {
                    audioNeedOpen = false;
                    if (!isRunningInBackground) {
                        isRecording = false;
                        stopRecording(); // 录音功能关闭
                    }
                }
            } else if (messageFromJS.length > 1) {//接收传过来的参数数据
                String command = messageFromJS[0];
                if (command.equals("initVideo")) {
                    initVideoWindowPublic(messageFromJS[1], messageFromJS[2]);
                } else if (command.equals("switchOnVideo") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    float x = Float.parseFloat(messageFromJS[3]);
                    float y = Float.parseFloat(messageFromJS[4]);
                    float w = Float.parseFloat(messageFromJS[5]);
                    float h = Float.parseFloat(messageFromJS[6]);
                    switchOnVideoPublic(id, x, y, w, h);
                } else if (command.equals("switchOffVideo") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    switchOffVideoPublic(id);
                } else if (command.equals("videoPlay") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    videoPlayPublic(id);
                } else if (command.equals("videoPause") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    videoPausePublic(id);
                } else if (command.equals("videoMute") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    videoMutePublic(id);
                } else if (command.equals("videoUnmute") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    videoUnmutePublic(id);
                } else if (command.equals("videoDestroy") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    destroyVideoWindow(id);
                } else if (command.equals("switchURL") && !isRunningInBackground) {
                    int id = Integer.parseInt(messageFromJS[1]);
                    String url = messageFromJS[2];
                    float x = Float.parseFloat(messageFromJS[3]);
                    float y = Float.parseFloat(messageFromJS[4]);
                    float w = Float.parseFloat(messageFromJS[5]);
                    float h = Float.parseFloat(messageFromJS[6]);
                    switchURL(id, url, x, y, w, h);
                } else if (command.equals("finishInitVideo") && !goToSetupPage) {
                    if (!finishInitVideo) { // 确保该操作只进行了一次
                        checkVideoView();
                    }
                    finishInitVideo = true;
                } else if (command.equals("haveAIUI") && !goToSetupPage) {
                    checkAIUIOnline(); // 开始静默监控AIUI各项事宜。
                }
            }
        }
    }

    class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            count++;
            // Every timer is cancelled first so none of their tasks touch views or the page after
            // the switch. Recording and videos are then stopped, and goToSetupPage makes
            // postMessage drop anything the page still sends.
            if (count >= 3) { // 三次点击进入设定页面
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (task != null) {
                    task.cancel();
                    task = null;
                }
                if (timerVideo != null) {
                    timerVideo.cancel();
                    timerVideo = null;
                }
                if (taskVideo != null) {
                    taskVideo.cancel();
                    taskVideo = null;
                }
                if (timerAIUI != null) {
                    timerAIUI.cancel();
                    timerAIUI = null;
                }
                if (taskAIUI != null) {
                    taskAIUI.cancel();
                    taskAIUI = null;
                }
                Intent intent = new Intent(MainActivity.this, SetupActivity.class);//跳转到SetupActivity
                // NEW_TASK with CLEAR_TASK starts SetupActivity in a fresh task and clears the
                // task holding this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                sendMessageToJS("goingToSetupPage");
                destroyVideoWindow(999); // 销毁全部视频窗口
                if (isRecording) {
                    isRecording = false;
                    stopRecording();
                }
                goToSetupPage = true; // 即将前往设定页面
                startActivity(intent);
                jump.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Visible display frame in pixels. Every margin calculation for the video windows uses these
     * values.
     */
    private void getWindowsWidthHeight() {
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        windowHeight = outRect.height();
        windowWidth = outRect.width();
    }

    private IjkVideoView videoView[];
    private Button videoButton[];
    Map<String, String> videoMap;
    private IMediaPlayer.OnPreparedListener[] preparedListener;
    private boolean videoIsPlaying[];

    /**
     * Creates window id, hidden, at the 10 px parking spot, and starts loading url. videoMap
     * records id→url so destroyVideoWindow(999) can find every window. The transparent button
     * above the video reports taps to the page as "videoWindowTouchedByID,<id>". The call does
     * nothing if the slot already holds a view.
     */
    void initVideoWindowPublic(final String sid, final String url) {
        final int id = Integer.parseInt(sid);
        if (videoView[id] == null) {
            videoButton[id] = new Button(this);
            videoButton[id].setBackgroundColor(Color.TRANSPARENT);//透明
            videoMap.put(sid, url);
            params[id] = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindowsWidthHeight();
            params[id].leftMargin = 0;
            params[id].topMargin = 0;
            params[id].rightMargin = windowWidth - 10;
            params[id].bottomMargin = windowHeight - 10;
            // Set before the post, because the main thread installs it.
            preparedListener[id] = new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    videoIsPlaying[id] = true;
                    // A window prepared while still hidden is muted, so off-screen videos play
                    // silently until switchOnVideoPublic unmutes them.
                    if (videoView[id].getVisibility() == View.INVISIBLE) videoView[id].mute();
                }
            };

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoView[id] = new IjkVideoView(MainActivity.this);
                    videoView[id].setVideoURI(Uri.parse(url));
                    backframe.addView(videoView[id], params[id]);
                    backframe.addView(videoButton[id], params[id]);
                    videoButton[id].setVisibility(View.INVISIBLE);
                    videoView[id].setVisibility(View.INVISIBLE);
                    videoView[id].setOnPreparedListener(preparedListener[id]);
                    videoView[id].start();
                }
            });
            videoButton[id].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessageToJS("videoWindowTouchedByID," + sid);
                }
            });
        }
    }

    /**
     * Adding 0.5 before the int cast rounds each value. For example, with Scale 2 and x=10, y=20,
     * w=100, h=50 on 1080×1920, the margins are left 20, top 40, right (int)(1080−20.5−200.5)=859
     * and bottom (int)(1920−40.5−100.5)=1779.
     */
    void switchOnVideoPublic(final int id, float x, float y, float w, float h) {
        getWindowsWidthHeight();
        x = Scale * x + 0.5f;
        y = Scale * y + 0.5f;
        w = Scale * w + 0.5f;
        h = Scale * h + 0.5f;
        params[id].leftMargin = (int) x;
        params[id].topMargin = (int) y;
        params[id].rightMargin = (int) (windowWidth - x - w);
        params[id].bottomMargin = (int) (windowHeight - y - h);
        // The catch covers only the post itself. Exceptions thrown inside the runnable happen
        // later on the main thread.
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoIsPlaying[id] = true;
                    videoView[id].setLayoutParams(params[id]);
                    videoButton[id].setLayoutParams(params[id]);
                    videoView[id].setVisibility(View.VISIBLE);
                    videoButton[id].setVisibility(View.VISIBLE);
                    // A window that kept playing muted while hidden is unmuted, and one that is
                    // not playing is started.
                    if (videoView[id].isPlaying()) videoView[id].unmute();
                    else videoView[id].start();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides a window by parking it and muting it, but keeps it playing and keeps videoIsPlaying,
     * so switching it back on is instant and the restart timer keeps it alive.
     */
    void switchOffVideoPublic(final int id) {
        final RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindowsWidthHeight();
        par.leftMargin = 0;
        par.topMargin = 0;
        par.rightMargin = windowWidth - 10;
        par.bottomMargin = windowHeight - 10;
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoView[id].setLayoutParams(par);
                    videoButton[id].setLayoutParams(par);
                    videoButton[id].setVisibility(View.INVISIBLE);
                    videoView[id].setVisibility(View.INVISIBLE);
                    if (videoView[id].isPlaying()) videoView[id].mute();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other video commands, this runs directly on the bridge thread. videoIsPlaying
     * records the page's intent for the restart timer.
     */
    void videoPlayPublic(int id) {
        videoView[id].start();
        videoIsPlaying[id] = true;
    }

    void videoPausePublic(int id) {
        // Clearing the flag stops the restart timer from restarting a paused video.
        videoView[id].pause();
        videoIsPlaying[id] = false;
    }

    void videoMutePublic(int id) {
        if (videoView[id].isPlaying()) {
            videoView[id].mute();
        }
    }

    void videoUnmutePublic(int id) {
        if (videoView[id].isPlaying()) {
            videoView[id].unmute();
        }
    }

    /**
     * Id 999 means every id recorded in videoMap. Entries are never removed from the map, so ids
     * already destroyed are revisited and skipped by the null check. Single windows are torn down
     * on the main thread and their slot is set back to null, so initVideoWindowPublic can reuse
     * it.
     */
    void destroyVideoWindow(final int id) {
        if (id == 999) {
            JSONObject jObject = new JSONObject(videoMap);
            Iterator<String> nameItr = jObject.keys();
            while (nameItr.hasNext()) {
                String key = nameItr.next();
                int nextID = Integer.parseInt(key);
                destroyVideoWindow(nextID);
            }
        } else {
            if (videoView[id] != null) {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView[id].getVisibility() == View.VISIBLE) {
                            videoView[id].setVisibility(View.INVISIBLE);
                            videoButton[id].setVisibility(View.INVISIBLE);
                        }

                        backframe.removeView(videoButton[id]);
                        backframe.removeView(videoView[id]);
                        videoView[id].stopPlayback();
                        videoView[id].stopBackgroundPlay();
                        videoIsPlaying[id] = false;
                        videoView[id].destroyDrawingCache();
                        // Releases the player so the native resources of the window are freed
                        // before the slot is cleared.
                        videoView[id].release(true);
                        videoView[id] = null;
                    }
                });
            }
        }
    }

    /**
     * Swaps the window's source on the main thread, re-adding the views hidden and without params.
     * switchOnVideoPublic then posts to the same looper, so its repositioning and showing run
     * after the swap.
     */
    void switchURL(final int id, final String url, float x, float y, float w, float h) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                videoIsPlaying[id] = false;
                videoView[id].stopPlayback();
                backframe.removeView(videoButton[id]);
                backframe.removeView(videoView[id]);
                videoView[id].setVideoURI(Uri.parse(url));
                backframe.addView(videoView[id]);
                backframe.addView(videoButton[id]);
                videoView[id].setVisibility(View.INVISIBLE);
                videoButton[id].setVisibility(View.INVISIBLE);
                videoView[id].start();
            }
        });
        switchOnVideoPublic(id, x, y, w, h);
    }

    private void readSetupFile() {
        String thisPath = getFilesDir().toString();
        String txtPath = thisPath + "/setup.txt";
        try {
            File file = new File(txtPath);
            if (file.exists()) {
                // setupString keeps the whole text even if the field parsing below throws.
                setupString = SetupActivity.readText(txtPath);
                String[] all = setupString.split(",");
                // setup.txt is comma-separated, and non-empty fields 6, 7 and 8 replace APPID,
                // API_KEY and URL. With fewer fields, the exception is logged but setupString is
                // already kept.
                if (!all[6].equals("")) APPID = all[6];
                if (!all[7].equals("")) API_KEY = all[7];
                if (!all[8].equals("")) URL = all[8];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires at once and then every 3.5 s. Each tick sends a request, and the status it reports
     * reflects replies that arrived before the tick, because the request completes asynchronously.
     */
    private void checkAIUIOnline() {
        if (timerAIUI != null) timerAIUI.cancel(); // a page that asks again replaces the old poll
        timerAIUI = new Timer();
        taskAIUI = new TimerTask() {//定时任务
            @Override
            public void run() {
                requestAIUI();
                if (apiAIUICounter > 0) {
                    sendMessageToJS("API_status_:online");
                } else {
                    sendMessageToJS("API_status_:offline");
                }
            }
        };
        timerAIUI.schedule(taskAIUI, 0L, 3500L);//延迟3500毫秒 每3500毫秒轮询一次
    }


    /**
     * A bare POST to URL with no headers or body. Any reply whose JSON has a non-empty "desc"
     * counts as reachable. Errors and unparsable bodies leave the counter to run down.
     */
    private void requestAIUI() {
        --apiAIUICounter;
        if (apiAIUICounter < 0) apiAIUICounter = 0;
        PostRequest<String> request = OkGo.post(URL);
        request.tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String aiuiResp = response.body();
                try {
                    JSONObject jObject = new JSONObject(aiuiResp);
                    String result = jObject.getString("desc");
                    if ("".equals(result)) {
                        apiAIUICounter = 0;
                    } else {
                        apiAIUICounter = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
            }
        });
    }

    /**
     * Written by the main and bridge threads and read by the recording loop. volatile makes a
     * cleared flag visible to the loop's next check.
     */
    private volatile boolean isRecording = false;

    public boolean startRecording() {
        // Deletes and recreates the file before posting the loop. A failure to create it throws
        // IllegalStateException to the caller. Returns false if the recorder cannot start, and
        // true at once while the loop is running, so its file is kept.
        if (isRecording) return true;
        File audiofile = new File(path + "/recording.pcm");
        if (audiofile.exists()) {
            audiofile.delete();
        }
        try {
            audiofile.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("未能创建" + audiofile.toString());
        }
        try {
            // The recorder is started before the flag is set and the loop is posted, so the loop's
            // first read hits an active recorder.
            audioRecord.startRecording();
            isRecording = true; // 标记为开始采集状态
            mHandler.post(RecordingRunnable);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * removeCallbacks drops only a loop still waiting in the queue. A running loop ends only
     * through isRecording, which every caller clears first. Exceptions from stop are swallowed.
     */
    private void stopRecording() {
        if (null != audioRecord) {
            try {
                audioRecord.stop();
                mHandler.removeCallbacks(RecordingRunnable);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called from the recording loop. It reads the whole utterance file and queues the upload. Any
     * failure is logged, so the loop keeps running.
     */
    private void accessAIUI() {
        FILE_PATH = path + "/recording.pcm";
        try {
            Map<String, String> header = buildHeader();
            byte[] dataByteArray = readFileAudio(FILE_PATH);
            httpPost(URL, header, dataByteArray);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, so 32 characters. For example,
     * byte 0x0A gives "a", padded to "0a", and byte −1 masks to 255, giving "ff". Empty or null
     * input returns "" without hashing. Bytes come from the platform default charset.
     */
    public static String MD5(String string) {
        String res = "";
        if (TextUtils.isEmpty(string)) {
            return res;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            for (byte b : bytes) {
                int decimal = b & 0xFF;
                //大于0的按本身代表的值计算,小于0的加上256
                String hex = Integer.toHexString(decimal);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                res += hex;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return res;
    }

    private static Map<String, String> buildHeader() throws UnsupportedEncodingException, ParseException {
        // X-CurTime is in whole seconds. The checksum is MD5 of API_KEY, then the time text, then
        // X-Param, in that order, so all three must match what is sent.
        String curTime = System.currentTimeMillis() / 1000L + "";

        String paramBase64 = "eyJzY2VuZSI6Im1haW4iLCJhdXRoX2lkIjoiMjg5NGM5ODViZjhiMTExMWM2NzI4ZGI3OWQzNDc5YWUiLCJkYXRhX3R5cGUiOiJhdWRpbyJ9";
        String checkSum = MD5(API_KEY + curTime + paramBase64);

        Map<String, String> header = new HashMap<>();
        header.put("X-Param", paramBase64);
        header.put("X-CurTime", curTime);
        header.put("X-CheckSum", checkSum);
        header.put("X-Appid", APPID);
        return header;
    }

    /**
     * Reads the whole file into memory in 4 KiB chunks. A 4.8 s utterance at 16 kHz 16-bit mono is
     * about 153,600 bytes.
     */
    private static byte[] readFileAudio(String filename) throws IOException {
        InputStream in = new FileInputStream(filename);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        int n = 0;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        byte[] data = out.toByteArray();
        in.close();
        return data;
    }

    /**
     * Copies the header map into OkGo headers and posts the raw PCM as the body. On success, only
     * the "text" of the first element of "data" is sent to the page as "API_result_:<text>". A
     * reply without it throws JSONException, which is logged, and nothing reaches the page.
     */
    private void httpPost(String url, Map<String, String> header, final byte[] content) {
        HttpHeaders httpHeaders = new HttpHeaders();
        Set<String> set = header.keySet();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = header.get(key);
            httpHeaders.put(key, value);
        }
        PostRequest<String> request = OkGo.post(url);
        request.tag(this).headers(httpHeaders).upBytes(content).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String aiuiResp = response.body();
                String aiuidata;
                try {
                    JSONObject jObject = new JSONObject(aiuiResp);
                    JSONArray jArray = jObject.getJSONArray("data");
                    JSONObject firstItem = jArray.getJSONObject(0);
                    aiuidata = firstItem.getString("text");
                    sendMessageToJS("API_result_:" + aiuidata);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
            }
        });
    }

    /**
     * Treats the buffer as little-endian 16-bit samples and expects an even length. Negative
     * samples (≥0x8000 unsigned) become 0xffff−value, so bytes FF FF (−1) give 0 and 00 80
     * (−32768) give 32767.
     */
    private double calculateVolume(byte[] buffer) {
        double sumVolume = 0.0;
        double avgVolume = 0;
        for (int i = 0; i < buffer.length; i += 2) {
            int v1 = buffer[i] & 0xFF;
            int v2 = buffer[i + 1] & 0xFF;
            int temp = v1 + (v2 << 8);// 小端
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            sumVolume += Math.abs(temp);
        }
        // Dividing by length and then by 2 gives a quarter of the mean sample magnitude. For
        // example, a mean of 800 gives 200, and 10·log10(201) ≈ 23, which is above the loop's 17.
        // The threshold of 17 matches a mean magnitude of about 196.
        avgVolume = sumVolume / buffer.length / 2;

        // 灵敏度调整
        double res = Math.log10(1 + avgVolume) * 10;
        return res;
    }
}

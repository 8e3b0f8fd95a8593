/*
 * Drives the app under Robolectric by playing Android, the web page, the user and the web engine,
 * and prints to the given stream what the app does in answer. The constructor must run first: it
 * installs the exit guard and the device shadows, starts the OSS server and launches the
 * manifest's launcher screen. Each public action does its part and then calls settle(), which
 * repeats step() until the app is quiet. Each step idles the main looper, starts the services and
 * screens the app asked for, and hands results back from closed screens. The screen stack, the
 * caller and request maps, the pending permission or external request and the static SCRIPTS list
 * filled by JsLog are shared by all these methods; close() stops the OSS server.
 */
package com.kt.mobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.kt.mobile.activity.MainActivity;
import com.kt.mobile.utils.Constant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;

import ossserver.OssServer;

/**
 * Plays every part around the app that Android, the web page, the user and the web engine play: starts the
 * app from its manifest under Robolectric, answers the screens it opens and prints what it does. Runs with
 * the shadow {@link JsLog}, which records what the app hands the page.
 */
public class AppHost {
    /** Scripts the app ran in its web views, in order. */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    /**
     * Extra keys of the intent Android builds for a runtime permission request and of the answer
     * it expects; step() recognises a permission request by the first, and permissions() writes
     * both into the reply.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Static and volatile because the exit guard sets it on whichever thread calls System.exit,
     * while printNews reads it on the thread that runs the actions.
     */
    private static volatile boolean exited;

    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final OssServer oss;
    /** The OSS stand-in's folder: bucket/key. */
    public final File ossRoot = Files.createTempDirectory("oss").toFile();
    public final int ossPort;
    public final MainActivity main;
    /** Screens, the top one last. */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * For each screen this host opened, the for-result request that opened it, or null; when the
     * screen finishes, step() delivers its result to the screen stored in callers.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> startedBy = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * Only one pending external request and one pending permission request are held; a newer one
     * replaces the older.
     */
    private Activity externalCaller;
    private ShadowActivity.IntentForResult external;
    private Activity permissionCaller;
    private ShadowActivity.IntentForResult permissionRequest;
    /** Every screen the app opened, in order. */
    public final List<Intent> opened = new ArrayList<>();
    /**
     * Names already reported from Constant.FILE_PATH, so each file name is printed once even if
     * the file is rewritten later.
     */
    private final Set<String> files = new HashSet<>();
    /**
     * Counts of page calls, toasts and dialogs already printed; printNews prints only what lies
     * beyond them.
     */
    private int scriptsSeen, toastsSeen, dialogsSeen;
    private boolean exitShown;
    /**
     * PCM the microphone plays; heardAt is the read position in it, and both change only under
     * this object's lock.
     */
    private volatile byte[] heard = new byte[0];
    private int heardAt;

    @Implements(WebView.class)
    public static class JsLog extends ShadowWebView {
        /**
         * Calls super first so ShadowWebView keeps its own behaviour, then records the script; the
         * copy-on-write list lets pageCalls iterate while scripts are added.
         */
        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            SCRIPTS.add(script);
        }
    }

    /**
     * SCRIPTS and exited are static and outlive an earlier host in the same JVM, so they are reset
     * before anything runs.
     */
    public AppHost(PrintStream out) throws Exception {
        this.out = out;
        SCRIPTS.clear();
        exited = false;
        // The app ends its process with System.exit, which here would end the JVM that plays Android.
        if (System.getSecurityManager() == null) {
            // Installed only when no manager is set; every check passes except an exit whose stack
            // holds a frame of com.kt.mobile.brige, which throws back into the app's code instead
            // of ending the JVM.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    for (StackTraceElement frame : new Throwable().getStackTrace()) {
                        if (frame.getClassName().startsWith("com.kt.mobile.brige")) {
                            exited = true;
                            throw new SecurityException("the app called System.exit(" + status + ")");
                        }
                    }
                }
            });
        }
        // The device: a camera, a speaker, free storage and a microphone that hears what speak() gives it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // 1,048,576 blocks in all, 524,288 of them free and available.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // Every media source reports a duration of 200 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Each AudioRecord the app reads from gets its bytes through hear().
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return hear(data, offset, size);
            }
        });
        oss = new OssServer(ossRoot, (key, size) -> out.println("oss stored " + key + " (" + size + " bytes)"));
        ossPort = oss.start();
        // FileProvider reads its roots afresh, as in a new process.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        // The launch screen is opened directly, so it is not recorded in opened.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = (MainActivity) open(launch);
        settle();
    }

    public void close() {
        oss.stop();
    }

    public static boolean exited() {
        return exited;
    }

    // ------------------------------------------------------------------ the page and the web engine

    /** The page calls a bridge method as dsbridge does, through the interface DWebView injects. */
    public String call(String method, String json) throws Exception {
        // Returns what the bridge method returned, then runs whatever work the call started.
        String ret = send(method, json);
        settle();
        return ret;
    }

    /** As call, without waiting for what the app does. */
    public String send(String method, String json) throws Exception {
        Object bridge = shadowOf(webView(main)).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        // The argument is wrapped as the page wraps it: send("m", "{\"a\":1}") passes
        // {"data":{"a":1}}, and a null or empty json passes {"data":null}.
        return (String) call.invoke(bridge, method, "{\"data\":" + (json == null || json.isEmpty() ? "null" : json) + "}");
    }

    /** The page's handlers the app called since the start: "name(args)". */
    public List<String> pageCalls() {
        List<String> calls = new ArrayList<>();
        for (String script : SCRIPTS) {
            if (script.startsWith("window._handleMessageFromNative(")) {
                // 32 is the length of "window._handleMessageFromNative(", so the substring is the
                // JSON between it and the closing parenthesis.
                JSONObject info = JSON.parseObject(script.substring(32, script.length() - 1));
                // The regex drops one leading "[" and one trailing "]", so data [1,"x"] for method
                // m prints as m(1,"x").
                calls.add(info.getString("method") + "(" + info.getString("data").replaceAll("^\\[|]$", "") + ")");
            }
        }
        return calls;
    }

    public void address(String url) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        WebView view = webView(main);
        // Robolectric's WebView loads nothing and calls no client back, so onPageFinished is fired
        // by hand with the last URL the app loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        settle();
    }

    public String request(String url) throws IOException {
        WebView view = webView(top());
        // A minimal GET request that is not for the main frame and has no headers.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        // A null response means the app leaves the request to the web view's own network loading.
        if (response == null) {
            return "network";
        }
        try (InputStream data = response.getData()) {
            return response.getStatusCode() + " " + response.getMimeType() + " " + response.getResponseHeaders()
                    + " " + data.readAllBytes().length + " bytes";
        }
    }

    public void fullscreen(boolean show) {
        WebChromeClient chrome = shadowOf(webView(top())).getWebChromeClient();
        if (show) {
            // A plain View stands for the video; the callback prints when the app leaves full
            // screen through it.
            chrome.onShowCustomView(new View(top()), () -> out.println("video left full screen"));
        } else {
            chrome.onHideCustomView();
        }
        settle();
    }

    public void progress(int progress) {
        WebView view = webView(top());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, progress);
        settle();
    }

    public void title(String title) {
        WebView view = webView(top());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        settle();
    }

    // ------------------------------------------------------------------ the user and the devices

    public void permissions(boolean grant) {
        // Answers the pending request with the same result for every named permission; granting
        // also grants them in the shadow application so later checks by the app succeed.
        if (permissionRequest == null) {
            throw new IllegalStateException("no open permission request");
        }
        String[] names = permissionRequest.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        // Delivered to the screen that asked, with RESULT_OK and the names and results extras, as
        // Android answers a permission request.
        shadowOf(permissionCaller).receiveResult(permissionRequest.intent, Activity.RESULT_OK, answer);
        permissionRequest = null;
        settle();
    }

    /** The open camera or picker returns this image. */
    public void photo(File image) throws IOException {
        Intent intent = external().intent;
        // A camera request names its output Uri in EXTRA_OUTPUT, so the image is written there and
        // an empty result returned; a picker gets the file's Uri as the result data instead.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            try (OutputStream stream = app.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Files.copy(image.toPath(), stream);
            }
            answerExternal(Activity.RESULT_OK, new Intent());
        } else {
            answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        }
    }

    /** The open scanner reads this text. */
    public void scan(String text) throws Exception {
        // Reaches the scanner screen's private capture manager and its barcode callback, then
        // hands it a QR result carrying only the text.
        CaptureManager capture = (CaptureManager) field(CaptureActivity.class, "capture").get(top());
        BarcodeCallback callback = (BarcodeCallback) field(CaptureManager.class, "callback").get(capture);
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        settle();
    }

    /** The open crop screen is confirmed. */
    public void crop() {
        // Selects uCrop's confirm menu item on the top screen.
        top().onOptionsItemSelected(new RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop));
        settle();
    }

    /** The open screen closes with no result. */
    public void cancel() {
        // A pending camera or picker gets RESULT_CANCELED; otherwise the top screen finishes, and
        // step() hands its result to its caller if it was opened for one.
        if (external != null) {
            answerExternal(Activity.RESULT_CANCELED, null);
        } else {
            top().finish();
            settle();
        }
    }

    /** What the microphone hears from now on: a 16 kHz, 16-bit mono WAV file. */
    public void speak(File wav) throws Exception {
        // AudioSystem strips the WAV header, leaving the raw PCM samples.
        byte[] pcm = AudioSystem.getAudioInputStream(wav).readAllBytes();
        // Buffer and position change together under the lock hear() holds, so a read never sees
        // the new buffer with the old position.
        synchronized (this) {
            heard = pcm;
            heardAt = 0;
        }
    }

    public void back() {
        // Both key-down and key-up are sent, as a real back press produces both.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    public void tap(String id) {
        // The name is looked up as an "id" resource of the app's package.
        top().findViewById(top().getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
        settle();
    }

    /** The positive or negative button of the open dialog. */
    public void button(boolean positive) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    public void show() {
        Activity top = top();
        // The colour prints as eight hex digits of ARGB, for example #FF2196F3.
        out.printf("screen %s, status bar #%08X%n", top.getClass().getSimpleName(), top.getWindow().getStatusBarColor());
        showViews(top.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private void showViews(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        // Only views with an id other than the content root's, or with text, are printed; a
        // WebView's inner children are not walked.
        String id = view.getId() == View.NO_ID || view.getId() == android.R.id.content ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    public void waitFor(long millis) {
        // Steps for the given wall-clock time, each step advancing the looper 20 ms, then waits
        // for the app to become quiet.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
        settle();
    }

    // ------------------------------------------------------------------ Android's part

    public Intent lastOpened() {
        // The launch screen is not in opened, so before the app opens another screen this throws
        // IndexOutOfBoundsException.
        return opened.get(opened.size() - 1);
    }

    public Activity top() {
        return screens.get(screens.size() - 1);
    }

    public static WebView webView(Activity activity) {
        if (activity instanceof MainActivity) {
            // The main screen's web view is reached through its own getter; other screens are
            // searched depth first and give null when they hold none.
            return (WebView) ((MainActivity) activity).getmWebView().getView();
        }
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the app until it has done what it does: main looper, its services and threads, uploads. */
    public void settle() {
        // With nothing happening, this returns after about 400 ms; each news or busy thread
        // restarts that quiet period, and after 60 s it returns even if the app is still busy.
        long end = System.currentTimeMillis() + 60_000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 400) {
            if (step() || busy()) {
                quiet = System.currentTimeMillis();
            }
        }
    }

    /** Runs the main looper for 20 ms and starts what the app asked Android for. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        boolean news = false;
        // Each started service is built, created and given one start command with flags 0 and
        // start id 1.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; news = true) {
            Robolectric.buildService(load(service, Service.class), service).create().startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; news = true) {
            opened.add(intent);
            // The caller defaults to the top screen; a screen whose next for-result request
            // matches this intent by filterEquals becomes the caller instead, and its request is
            // consumed.
            Activity caller = top();
            ShadowActivity.IntentForResult forResult = null;
            for (Activity screen : screens) {
                ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
                if (next != null && next.intent.filterEquals(intent)) {
                    caller = screen;
                    forResult = shadowOf(screen).getNextStartedActivityForResult();
                }
            }
            // Only intents naming one of the app's own activity classes get a real screen; the
            // rest are a permission request, or an outside screen like a camera or picker, of
            // which only for-result ones are kept for answering.
            Class<? extends Activity> type = load(intent, Activity.class);
            if (type != null) {
                Activity opened = open(intent);
                callers.put(opened, caller);
                startedBy.put(opened, forResult);
            } else if (forResult != null && intent.hasExtra(PERMISSION_NAMES)) {
                out.println("permission request: " + Arrays.toString(intent.getStringArrayExtra(PERMISSION_NAMES)));
                permissionCaller = caller;
                permissionRequest = forResult;
            } else {
                out.println("screen opened: " + intent.getAction() + " " + intent.getData());
                if (forResult != null) {
                    externalCaller = caller;
                    external = forResult;
                }
            }
        }
        // Walks from the top down so removing by index does not shift entries still to be visited.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity screen = screens.get(i);
            if (screen.isFinishing()) {
                screens.remove(i);
                news = true;
                Intent result = shadowOf(screen).getResultIntent();
                out.println("screen closed: " + screen.getClass().getSimpleName() + ", result " + shadowOf(screen).getResultCode()
                        + (result == null || result.getExtras() == null ? "" : " " + result.getExtras()));
                if (startedBy.get(screen) != null) {
                    shadowOf(callers.get(screen)).receiveResult(startedBy.get(screen).intent,
                            shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                }
            }
        }
        // printNews runs first so its output is printed even when news is already true.
        return printNews() || news;
    }

    private boolean printNews() {
        boolean news = false;
        List<String> calls = pageCalls();
        // pageCalls rebuilds the whole list each time, and scriptsSeen indexes into it from where
        // the last print stopped.
        for (; scriptsSeen < calls.size(); scriptsSeen++, news = true) {
            out.println("page <- " + calls.get(scriptsSeen));
        }
        if (exited && !exitShown) {
            exitShown = true;
            out.println("the app called System.exit");
            news = true;
        }
        // When several toasts appear in one step, only the latest text is printed, though the
        // count catches up to all of them.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
            news = true;
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++, news = true) {
            Dialog dialog = dialogs.get(dialogsSeen);
            if (dialog instanceof AlertDialog) {
                out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        // A missing folder gives null from listFiles and is treated as empty.
        File[] written = new File(Constant.FILE_PATH).listFiles();
        for (File file : written == null ? new File[0] : written) {
            if (files.add(file.getName())) {
                out.println("file: " + file.getName() + " (" + file.length() + " bytes)");
                news = true;
            }
        }
        return news;
    }

    /** Whether a thread of the app, its libraries or the OSS stand-in is at work. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Only RUNNABLE threads count, so a thread that is sleeping or waiting, such as one
            // inside hear(), does not keep settle() going.
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
                for (StackTraceElement frame : thread.getValue()) {
                    String name = frame.getClassName();
                    if (name.startsWith("com.kt.") || name.startsWith("stub.") || name.startsWith("ossserver.")
                            || name.startsWith("de.sciss.") || name.startsWith("com.alibaba.sdk.") || name.startsWith("com.liulishuo.")
                            || name.startsWith("com.yalantis.") || name.startsWith("com.nanchen.") || name.startsWith("com.huantansheng.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Activity open(Intent intent) {
        // setup() takes the screen through create, start, post-create and resume, and makes it
        // visible.
        Activity activity = Robolectric.buildActivity(load(intent, Activity.class), intent).setup().get();
        screens.add(activity);
        out.println("screen opened: " + activity.getClass().getSimpleName());
        return activity;
    }

    private ShadowActivity.IntentForResult external() {
        if (external == null) {
            throw new IllegalStateException("no camera or picker is open");
        }
        return external;
    }

    /**
     * The request is cleared after delivery, so a second answer throws in external().
     */
    private void answerExternal(int resultCode, Intent data) {
        shadowOf(externalCaller).receiveResult(external().intent, resultCode, data);
        external = null;
        settle();
    }

    private synchronized int hear(byte[] data, int offset, int size) {
        try {
            // Sleeps as long as real recording would take: 16 kHz of 2-byte samples is 32,000
            // bytes a second, so a 3,200-byte read sleeps 100 ms.
            Thread.sleep(size * 1000L / 32000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Copies what is left of the heard audio and pads the rest with zeros; it returns the full
        // size, so once the audio is used up the recorder reads silence.
        int n = Math.max(0, Math.min(size, heard.length - heardAt));
        System.arraycopy(heard, heardAt, data, offset, n);
        Arrays.fill(data, offset + n, offset + size, (byte) 0);
        heardAt += n;
        return size;
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> load(Intent intent, Class<T> type) {
        try {
            // Intents without an explicit component, classes that cannot be found and classes of
            // another type all give null.
            Class<?> found = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            return found != null && type.isAssignableFrom(found) ? (Class<? extends T>) found : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // Looks only at fields declared by owner itself, not those it inherits.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

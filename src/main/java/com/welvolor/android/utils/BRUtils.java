/*
 * Gathers static helpers used across the SDK: reflective lookups of the running Application,
 * process and activity, channel-id readers that try several APK payload formats in turn, device
 * identifiers cached through SdkConfig, text, number and URL formatters, and screen, keyboard and
 * toast helpers. Network calls go through one shared OkHttpClient, and httpGet and httpPost
 * enqueue on it. The BRHttpListener first decides, through checkNetwork, whether a request is
 * sent, and then receives the result. Main-thread work goes through Worker and a single Handler
 * bound to the main looper. Several screen helpers write into the shared displayMetrics object,
 * and getLocale keeps a cached Locale, so those values are shared between calls.
 */
package com.welvolor.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;

import com.brplug.bytedance.hume.readapk.HumeSDK;
import com.brplug.kwai.monitor.payload.TurboHelper;
import com.brplug.meituan.android.walle.PayloadReader;
import com.brplug.tencent.vasdolly.helper.ChannelReaderUtil;
import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import com.welvolor.android.R;
import com.welvolor.android.core.ActivityTracker;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.ui.AlertDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class BRUtils {
    /**
     * The three shared formatters use medium length and take the default locale at the moment this
     * class is loaded, so formatDate, formatTime and formatDateTime do not follow a locale change
     * made later.
     */
    private static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
    private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    private static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    /**
     * Bound to the main looper, so everything posted through runDelayed runs on the UI thread;
     * cancelTask can only remove a Worker if it is given the same instance that was posted here.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static X509TrustManager
            trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private static SSLSocketFactory createSocketFactory() {
        SSLSocketFactory ssf = null;
        try {
            // Create SSLContext for https protocol
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Init the SSLContext with a TrustManager[] and SecurityRandom()
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // Create a SSL socket factory
            ssf = sslContext.getSocketFactory();
        } catch (Throwable t) {
            BRLogger.w(t);
        }
        return ssf;
    }

    /**
     * Shared client for httpGet and httpPost. Interceptors run in the order added: headers first,
     * then logging, then the retry interceptor built with 3 and true. Host names go through
     * verifyHostname, and connect and read each wait at most 8 seconds.
     */
    private static OkHttpClient okHttp = new OkHttpClient.Builder()
            .addInterceptor(HttpInterceptors.headerInterceptor())
            .addInterceptor(HttpInterceptors.logInterceptor())
            .addInterceptor(HttpInterceptors.retryInterceptor(3, true))
            .hostnameVerifier((hostname, session) -> verifyHostname(hostname, session))
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build();

    /**
     * Temporary cache for screen references.
     * <p>
     * Note that using this temp object is thread unsafe and can cause unknown errors when
     * reading real-time data within a single command, because this object will be
     * repeatedly replaced by the latest values.
     */
    final static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Counts root asset names that end in sdk_sign_config.json and returns true only when exactly
     * one matches, so zero matches or two and more give false. The check runs only while this
     * class sits under the com.welvolor.android package; under any other package name, or when
     * listing the assets throws, the result is false.
     */
    public static boolean hasSignConfig(Context context) {
        try {
            if (BRUtils.class.getName().startsWith("com.welvolor.android")) {
                long startTime = System.currentTimeMillis();
                int configCount = 0;
                String[] filepaths = context.getAssets().list("");
                for (String filepath : filepaths) {
                    if (filepath.endsWith("sdk_sign_config.json")) {
                        configCount++;
                    }
                }
                BRLogger.d("List assets use: %dms", System.currentTimeMillis() - startTime);
                return configCount == 1;
            }
        } catch (Throwable t) {
            BRLogger.w(t);
        }
        return false;
    }

    public static OkHttpClient getOkHttp() {
        return okHttp;
    }

    /**
     * Replaces the client for all later httpGet and httpPost calls; a Call already created keeps
     * the client that made it.
     */
    public static void setOkHttp(OkHttpClient okHttp) {
        BRUtils.okHttp = okHttp;
    }

    /**
     * Treats null, empty maps, empty collections, zero-length arrays of any component type and
     * zero-length char sequences as empty; every other object, including a Number 0 or Boolean
     * false, counts as present. Example: new int[0] is empty through Array.getLength, while " " is
     * not, because TextUtils.isEmpty does not trim.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        } else if (object instanceof Map) {
            return ((Map) object).isEmpty();
        } else if (object instanceof Collection) {
            return ((Collection) object).isEmpty();
        } else if (object.getClass().isArray()) {
            return Array.getLength(object) == 0;
        } else if (object instanceof CharSequence) {
            return TextUtils.isEmpty((CharSequence) object);
        } else {
            return false;
        }
    }

    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    /**
     * Tries three reflective routes in order and returns the first non-null Application:
     * ActivityThread.currentApplication, then currentActivityThread().getApplication(), then
     * AppGlobals.getInitialApplication. Each failure is only logged, and when all three fail the
     * result is null.
     */
    public static Application getApplication() {
        Application application = null;
        Class<?> at = null;
        try {
            at = Class.forName("android.app.ActivityThread");
            Method method = at.getDeclaredMethod("currentApplication");
            application = (Application) method.invoke(null);
            if (application != null) {
                return application;
            }
        } catch (Throwable t) {
            BRLogger.e(t, "Reflect failure");
        }
        try {
            // If Class.forName threw in the first block, at is still null here; with assertions
            // disabled the next call then throws, the catch logs it, and control moves on to the
            // AppGlobals route.
            assert at != null;
            Method method = at.getMethod("currentActivityThread");
            method.setAccessible(true);
            Object activityThread = method.invoke(null);
            method = activityThread.getClass().getMethod("getApplication");
            application = (Application) method.invoke(activityThread);
            if (application != null) {
                return application;
            }
        } catch (Throwable t) {
            BRLogger.e(t, "Reflect failure");
        }
        try {
            Class<?> clazz = Class.forName("android.app.AppGlobals");
            Method method = clazz.getDeclaredMethod("getInitialApplication");
            method.setAccessible(true);
            application = (Application) method.invoke(null);
            // A null result is turned into an exception only so that it reaches the log; the
            // method still returns null afterwards.
            if (application == null) {
                throw new RuntimeException("Application reflect failure");
            }
        } catch (Throwable t) {
            BRLogger.e(t, "Reflect failure");
        }
        return application;
    }

    /**
     * The main process is the one whose name equals the package name; a process declared with its
     * own android:process name, such as "pkg:push", gets a different name and returns false.
     */
    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(getProcessName(context), context.getPackageName());
    }

    /**
     * Tries three sources in order: the /proc/<pid>/cmdline file, then ActivityManager's list of
     * running processes matched by pid, then reflection through the loaded APK of the Application
     * held by SdkManager. Returns an empty string only when all three fail.
     */
    public static String getProcessName(Context context) {
        int pid = Process.myPid();
        try {
            File file = new File("/proc/" + pid + "/cmdline");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // cmdline ends with NUL padding, and trim removes it because trim strips every
                // character up to U+0020, NUL included.
                return reader.readLine().trim();
            }
        } catch (Throwable t) {
            BRLogger.w(t);
        }
        String processName = "";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }

        // 通过反射获取进程名，通常是包名
        try {
            // This route reads the Application from SdkManager, not from the context argument, so
            // it depends on SdkManager already holding one.
            Field field = SdkManager.getApplication().getClass().getField("mLoadedApk");
            field.setAccessible(true);
            Object loadedApk = field.get(SdkManager.getApplication());
            field = loadedApk.getClass().getDeclaredField("mActivityThread");
            field.setAccessible(true);
            Object activityThread = field.get(loadedApk);
            Method method = activityThread.getClass().getDeclaredMethod("getProcessName");
            processName = (String) method.invoke(activityThread);
        } catch (Throwable t) {
            BRLogger.w(t);
        }

        return processName;
    }

    /**
     * Opens the asset through the Application held by SdkManager and returns its whole content.
     * The stream is closed by toString, and a missing or unreadable asset gives "" instead of an
     * exception.
     */
    public static String readAssetsString(String filePath) {
        try {
            AssetManager am = SdkManager.getApplication().getAssets();
            InputStream inputStream = am.open(filePath);
            return toString(inputStream);
        } catch (Throwable t) {
            BRLogger.w(null, t.getMessage());
        }
        return "";
    }

    /**
     * Same result as readAssetsString for the same path.
     */
    public static String assetsString(String filePath) {
        return readAssetsString(filePath);
    }

    public static String toString(InputStream input) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len;
        // The loop stops on a read of 0 as well as on -1. The bytes are decoded with the platform
        // charset once, at the end, so a multi-byte character split across two chunks stays whole.
        // The stream is closed here, so callers must not reuse it. If read throws, the stream is
        // closed as well and the IOException goes to the caller.
        try {
            while ((len = input.read(buf)) > 0) {
                bytes.write(buf, 0, len);
            }
        } finally {
            closeQuietly(input);
        }
        return bytes.toString();
    }

    /**
     * Returns the manifest meta-data value as text via String.valueOf, so an integer 5 comes back
     * as "5" and a boolean as "true". The default comes back when the key is absent, and also when
     * the application has no meta-data at all, because reading a null bundle throws and is caught.
     */
    public static String getMetaData(Context context, String key, String defaultValue) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle.containsKey(key)) {
                Object value = bundle.get(key);
                return String.valueOf(value);
            }
        } catch (Throwable t) {
            BRLogger.e(t, "Manifest parameter not read [%s]", key);
        }
        return defaultValue;
    }

    /**
     * Get the channel id.
     *
     * @param context The context used to read the installed package.
     * @return The channel id.
     */
    public static String getChannel(Context context) {
        // Tries five sources in order and returns the first non-empty value: the Hume reader, the
        // Turbo reader, the VasDolly reader, the APK comment reader, then the asset
        // welvolor_tracker.dat. An empty result is turned into an exception that carries the
        // source name, so the log shows which source gave nothing before the next one is tried.
        // Returns null only when all five fail.
        try {
            String channel = HumeSDK.getChannel(context);
            if (isEmpty(channel)) {
                throw new NullPointerException("Hume");
            }
            return channel;
        } catch (Throwable t) {
            BRLogger.w(null, t.getMessage());
        }
        try {
            String channel = TurboHelper.getChannel(context);
            if (isEmpty(channel)) {
                throw new NullPointerException("Turbo");
            }
            return channel;
        } catch (Throwable t) {
            BRLogger.w(null, t.getMessage());
        }
        try {
            String channel = ChannelReaderUtil.getChannel(context);
            if (isEmpty(channel)) {
                throw new NullPointerException("Vasdolly");
            }
            return channel;
        } catch (Throwable t) {
            BRLogger.w(null, t.getMessage());
        }
        try {
            String channel = CommentChannelReader.readChannel(context);
            if (isEmpty(channel)) {
                throw new NullPointerException("Comment");
            }
            return channel;
        } catch (Throwable t) {
            BRLogger.w(null, t.getMessage());
        }
        try {
            // readAssetsString already returns "" when it fails, so a missing asset reaches the
            // empty check here and not the catch.
            String channel = readAssetsString("welvolor_tracker.dat");
            if (isEmpty(channel)) {
                throw new NullPointerException("Common");
            }
            return channel;
        } catch (Throwable t) {
            BRLogger.w(null, t.getMessage());
        }
        return null;
    }

    /**
     * Reads the payload entry with id keyType through PayloadReader, then the entry under a second
     * fixed id, and falls back to getChannel when both are empty or throw. Found bytes are turned
     * into text with the platform default charset.
     */
    public static String getWalleChannel(Context context, int keyType) {
        File apk = null;
        try {
            apk = getApkFile(context);
            byte[] value = PayloadReader.get(apk, keyType);
            if (isEmpty(value)) {
                throw new NullPointerException("Walle");
            }
            return new String(value);
        } catch (Throwable t) {
            BRLogger.w(t, "Read walle channel error");
        }
        try {
            byte[] value = PayloadReader.get(apk, 1896449981);
            if (isEmpty(value)) {
                throw new NullPointerException("Baidu");
            }
            return new String(value);
        } catch (Throwable t) {
            BRLogger.w(t, "Read baidu channel error");
        }
        return getChannel(context);
    }

    /**
     * Mode 0 selects the multi-source getChannel; any other value, including a negative one, is
     * passed on as the payload id to getWalleChannel.
     */
    public static String getChannelByMode(Context context, int channelMode) {
        if (channelMode == 0) {
            return getChannel(context);
        }
        return getWalleChannel(context, channelMode);
    }

    /**
     * Resolves the installed APK path by reflection, trying publicSourceDir, then sourceDir, then
     * getPackageCodePath, and returns null when all three are empty. Reflection errors are not
     * caught here; they go to the caller, which logs them.
     */
    private static File getApkFile(Context context) throws Throwable {
        File apk;
        Class<?> ctx = Class.forName("android.content.Context");
        Class<?> appInfoClass = Class.forName("android.content.pm.ApplicationInfo");

        Object ai = ctx.getMethod("getApplicationInfo").invoke(context);
        String source = (String) appInfoClass.getField("publicSourceDir").get(ai);
        if (isEmpty(source)) {
            source = (String) appInfoClass.getField("sourceDir").get(ai);
        }
        if (isEmpty(source)) {
            source = (String) ctx.getMethod("getPackageCodePath").invoke(context);
        }
        if (isEmpty(source)) {
            apk = null;
        } else {
            apk = new File(source);
        }
        return apk;
    }

    /**
     * Get 32-character MD5 Sign
     */
    public static String getLongMd5(String text) {
        // Hashes the UTF-8 bytes of text and writes each of the 16 digest bytes as two lowercase
        // hex digits, giving 32 characters. A null text throws inside the try, so the result is
        // null.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            md.update(bytes);
            // Result as a byte array
            bytes = md.digest();
            // 1b -> hex string.
            StringBuilder buf = new StringBuilder();
            for (byte b : bytes) {
                int i = b;
                // Java bytes are signed; adding 256 maps -1 to 255, so the byte 0xFF prints as
                // "ff" rather than as a negative number.
                if (i < 0) i += 256;
                // Values below 16 get a leading zero, so 10 becomes "0a" rather than "a", which
                // keeps two digits per byte and the total length at 32.
                if (i < 16) buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (Throwable t) {
            BRLogger.e(t, "Conversion failed");
            return null;
        }
    }

    /**
     * Get 16-character MD5 sign, taken from characters 8-24 of the long one.
     */
    public static String getShortMd5(String text) {
        String md5 = getLongMd5(text);
        // When getLongMd5 returns null, isEmpty is true and that null is returned as is, so
        // substring is never called on it.
        return isEmpty(md5) ? md5 : md5.substring(8, 24);
    }

    /**
     * Screen to always be bright when setting is activated.
     *
     * @param enable pass true, which is always bright
     */
    public static void setKeepScreen(boolean enable) {
        // Acts on whichever activity ActivityTracker reports as current, and the flag belongs to
        // that activity's window only. With no current activity the resulting exception is logged
        // and nothing changes.
        try {
            Activity activity = ActivityTracker.getCurrentActivity();
            Window window = activity.getWindow();
            if (enable) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable t) {
            BRLogger.e(t, "Set screen constant error");
        }
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A Runnable whose run catches any Throwable thrown by onRunning and hands it to onFailure, so
     * a failing task posted to the main handler does not escape to the looper. By default
     * onFailure only logs the error.
     */
    public static abstract class Worker implements Runnable {
        @Override
        public final void run() {
            try {
                onRunning();
            } catch (Throwable th) {
                onFailure(th);
            }
        }

        protected abstract void onRunning() throws Throwable;

        protected void onFailure(Throwable th) {
            BRLogger.w(th);
        }
    }

    /**
     * Runs the worker at once when called on the main thread; from any other thread it is posted
     * to the main looper.
     */
    public static void mainThread(Worker work) {
        runDelayed(work, 0);
    }

    public static void runDelayed(Worker worker, long delay) {
        // A delay of zero or less on the main thread runs the worker synchronously, before this
        // method returns. In every other case the worker is posted to mainHandler with the given
        // delay.
        if (isMainThread() && delay <= 0) {
            worker.run();
        } else {
            mainHandler.postDelayed(worker, delay);
        }
    }

    /**
     * Cancel this delayed task.
     *
     * @param worker Task to be cancelled.
     */
    public static void cancelTask(Worker worker) {
        // Removes only pending posts of this exact instance; a worker that runDelayed already ran
        // synchronously cannot be cancelled.
        mainHandler.removeCallbacks(worker);
    }

    /**
     * Get screen's width, in pixels
     */
    public static int getScreenWidth() {
        // getRealMetrics includes the system bars and follows the current rotation, so width and
        // height swap when the device turns. It needs a current activity from ActivityTracker, and
        // the value is written into the shared displayMetrics before being read.
        Activity activity = ActivityTracker.getCurrentActivity();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Get screen's height, in pixels
     */
    public static int getScreenHeight() {
        // Same measurement as getScreenWidth, reading the height from the shared displayMetrics
        // that this call has just filled.
        Activity activity = ActivityTracker.getCurrentActivity();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Whether the screen is portrait.
     *
     * @return is true, yes, otherwise horizontal screen
     */
    public static boolean isPortrait() {
        Activity activity = ActivityTracker.getCurrentActivity();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // A square display, with equal width and height, counts as not portrait.
        return displayMetrics.heightPixels > displayMetrics.widthPixels;
    }

    public static void exitApp() {
        // Finishes every tracked activity before killing the process. System.exit(1) comes after
        // killProcess and is only reached if the process is still running at that point.
        ActivityTracker.getInstance().finishAll();
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    public static int dpToPx(float dp) {
        // applyDimension multiplies by the density and the cast truncates: 10dp at density 2.75 is
        // 27.5, which is returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                SdkManager.getApplication().getResources().getDisplayMetrics());
    }

    public static int spToPx(float sp) {
        // Uses scaledDensity, so the user's font scale is included; both resetFontScale and
        // adaptDensity change what this returns.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                SdkManager.getApplication().getResources().getDisplayMetrics());
    }

    public static void resetFontScale(Activity activity) {
        if (isNotEmpty(activity)) {
            Resources res = activity.getResources();
            Configuration config = res.getConfiguration();
            // The inverse must be taken from the old fontScale before the next line overwrites it;
            // a scale of 1.3 stores about 0.769. A null activity is skipped.
            SdkConfig.getInstance().setFontScale(1.0f / config.fontScale);
            config.fontScale = 1.0F;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Counts the device as a tablet when its screen size bucket is large or above, or when the
     * diagonal worked out from pixels and dpi reaches 7 inches. Example: 1200 by 1920 pixels at
     * 213 dpi on both axes is about 5.63 by 9.01 inches, a diagonal near 10.6, so the result is
     * true.
     */
    public static boolean isTablet() {
        Context context = SdkManager.getApplication();
        int x = context.getResources().getConfiguration().
                screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean screenLarge = x >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        WindowManager windowManager = (WindowManager) context.
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double screenInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) +
                Math.pow(metrics.heightPixels / metrics.ydpi, 2));
        return screenLarge || screenInches >= 7.0;
    }

    public static long getVersionCode() {
        try {
            Context context = SdkManager.getApplication();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // From API 28 on, the long code is returned, which also holds the major part in its
            // upper bits; older devices only have the int versionCode. Any failure gives 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Throwable t) {
            BRLogger.e(t, "App version code get error");
        }
        return 0;
    }

    public static String getVersionName() {
        try {
            Context context = SdkManager.getApplication();
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
            // A null versionName becomes an empty string.
            return fmtNull(versionName);
        } catch (Throwable t) {
            BRLogger.e(t, "App version name get error");
        }
        // Reached only when the package lookup throws; a lookup that succeeds with a null name
        // already gives "" through fmtNull.
        return "";
    }

    public static String getAppName() {
        return String.valueOf(SdkManager.getApplication().
                        getPackageManager()
                        .getApplicationLabel(
                                SdkManager.getApplication().getApplicationInfo()));
    }

    /**
     * Check whether the users agreement is accepted or not.
     *
     * @return true if accepted or has accepted once, otherwise false
     */
    static boolean isAgreementAccepted() {
        return PrivacyManager.getInstance().checkAccepted(null);
    }

    /**
     * Closes each argument in order. An exception from one of them, including a
     * NullPointerException from a null element, is swallowed, so the rest are still closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            try {
                c.close();
            } catch (Throwable t) {
                // Ignore.
            }
        }
    }

    public static String fmtNull(Object object) {
        // Null becomes "". Any other object is turned into text by String.valueOf and then passed
        // through the two-argument form, which also maps an empty string to "". Example: 12 gives
        // "12".
        return object == null ? "" : fmtNull(String.valueOf(object), "");
    }

    public static <D> D fmtNull(D object, D defValue) {
        // Returns defValue whenever isEmpty reports empty, so an empty list or a zero-length array
        // is replaced too, not only null.
        return isEmpty(object) ? defValue : object;
    }

    public static String fmtUrl(String base, String url) {
        // Absolute http and https URLs come back unchanged. Otherwise trailing slashes on base and
        // leading slashes on url are stripped and exactly one slash joins them. Example: base
        // "h/api//" with url "/v1/x" gives "h/api/v1/x", and a null base gives "/v1/x".
        if (URLUtil.isNetworkUrl(url)) {
            return url;
        }
        base = fmtNull(base).replaceAll("[/]+$", "");
        url = fmtNull(url).replaceAll("^[/]+", "");
        return String.format("%s/%s", base, url);
    }

    public static int fmtInt(Object value) {
        try {
            // Parses the text from String.valueOf, so null, "12.5" and " 7" all give 0 instead of
            // throwing.
            return Integer.parseInt(String.valueOf(value));
        } catch (Throwable t) {
            // Ignore.
        }
        return 0;
    }

    public static boolean fmtBool(Object value) {
        try {
            // Only the text "true", in any letter case, gives true; "1", "yes" and null all give
            // false.
            return Boolean.parseBoolean(String.valueOf(value));
        } catch (Throwable t) {
            // Ignore.
        }
        return false;
    }

    public static float fmtFloat(Object value) {
        try {
            // Float.parseFloat tolerates surrounding whitespace, so " 1.5 " gives 1.5, while null
            // or text that is not a number gives 0.
            return Float.parseFloat(String.valueOf(value));
        } catch (Throwable t) {
            // Ignore.
        }
        return 0f;
    }

    public static double fmtDouble(Object value) {
        try {
            // Same rules as fmtFloat with double precision; "abc" and null give 0.
            return Double.parseDouble(String.valueOf(value));
        } catch (Throwable t) {
            // Ignore.
        }
        return 0d;
    }

    public static long fmtLong(Object value) {
        try {
            // Same as fmtInt but for long; text that is out of the long range, or has a decimal
            // point, gives 0.
            return Long.parseLong(String.valueOf(value));
        } catch (Throwable t) {
            // Ignore.
        }
        return 0L;
    }

    public static void shortToast(String message) {
        String tag = SdkConfig.getDisplayTag();
        // In release builds, or when no display tag is set, the message is shown as is; otherwise
        // the tag is appended in parentheses, so "Saved" with tag "dev" shows "Saved(dev)".
        if (SdkConfig.isRelease() || isEmpty(tag)) {
            ToastUtils.showShort(message);
        } else {
            ToastUtils.showShort(String.format("%s(%s)", message, tag));
        }
    }

    public static void longToast(String message) {
        String tag = SdkConfig.getDisplayTag();
        // Same tag rule as shortToast, shown with the long duration.
        if (SdkConfig.isRelease() || isEmpty(tag)) {
            ToastUtils.showLong(message);
        } else {
            ToastUtils.showLong(String.format("%s(%s)", message, tag));
        }
    }

    private static File getPublicCacheDir() {
        // The folder is named after the short MD5 of the app key, so each app key gets its own
        // brgame subfolder in the shared public storage area.
        String cacheName = getShortMd5(SdkConfig.getAppKey(""));
        return Environment.getExternalStoragePublicDirectory("brgame/" + cacheName);
    }

    public static File getCacheDir() {
        // Prefers the public folder when isExternalStorageWritable has just proved a write there.
        // Otherwise it uses the app's own external files folder with the same brgame/<md5> path
        // and creates it if needed. getExternalFilesDir can return null, and that null is logged
        // and returned as is.
        if (isExternalStorageWritable()) {
            return getPublicCacheDir();
        }
        String cacheName = getShortMd5(SdkConfig.getAppKey(""));
        File file = SdkManager.getApplication().
                getExternalFilesDir("brgame/" + cacheName);
        if (isEmpty(file) || !file.exists()) {
            if (isEmpty(file) || !file.mkdirs()) {
                BRLogger.d("Failed to create: " + file);
            }
        }
        return file;
    }

    private static boolean isExternalStorageWritable() {
        // Checks run in order: storage is mounted, both storage permissions are held, and the
        // folder exists or can be made; then a probe file .tmp is tested.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        if (!BRUtils.hasPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }
        File file = getPublicCacheDir();
        if (!file.exists() && !file.mkdirs()) {
            return false;
        }
        try {
            File temp = new File(file, ".tmp");
            // An existing probe is deleted and a missing one is created, so the probe file
            // alternates between calls and each call proves one real write.
            if (temp.exists()) {
                return temp.delete();
            }
            return temp.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Before API 23 permissions are granted at install time, so it only checks that each
     * permission is declared in the manifest; from API 23 on, each one must be granted at run
     * time. An empty argument list returns true on both paths.
     */
    public static boolean hasPermission(String... permissions) {
        Context context = SdkManager.getApplication();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                for (String permission : permissions) {
                    // Breaking out of the labelled block moves on to the next permission once a
                    // match is found; reaching the last declared entry without a match returns
                    // false at once.
                    innerBreak:
                    {
                        for (int i = 0; i < pi.requestedPermissions.length; ++i) {
                            if (TextUtils.equals(pi.requestedPermissions[i], permission)) {
                                break innerBreak;
                            }
                            if (i == pi.requestedPermissions.length - 1) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            } catch (Throwable t) {
                BRLogger.e(t, "Failed to obtain permission statement");
                return false;
            }
        }

        for (String permission : permissions) {
            if (context.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                /* Returns immediately if any 1 is without permission. */
                return false;
            }
        }

        return true;
    }

    /**
     * Labels returned by getNetworkType; for a mobile subtype that is not recognised, the subtype
     * name itself is returned instead of one of these.
     */
    public static class NetworkType {
        public static final String TYPE_WIFI = "WIFI";
        public static final String TYPE_2G = "2G";
        public static final String TYPE_3G = "3G";
        public static final String TYPE_4G = "4G";
        public static final String TYPE_5G = "5G";
        public static final String TYPE_UNKNOWN = "UNKNOWN";
    }

    /**
     * Get the network types as named values.
     *
     * @return network type
     */
    public static String getNetworkType() {
        // No active connection, or a lookup that throws, gives UNKNOWN. Wi-Fi is checked before
        // mobile, and for mobile links the subtype picks 2G, 3G, 4G or 5G; any other transport
        // falls through and stays UNKNOWN.
        String type = NetworkType.TYPE_UNKNOWN;
        ConnectivityManager cm = (ConnectivityManager) SdkManager.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        try {
            info = cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            BRLogger.e(t, "Detection failed");
            return type; // Unknown.
        }
        if (isEmpty(info) || !info.isConnected()) {
            return type; // Unknown.
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.TYPE_WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_EDGE: //2G
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_GPRS:   //2G
                case TelephonyManager.NETWORK_TYPE_1xRTT:   //2G
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkType.TYPE_2G;

                case TelephonyManager.NETWORK_TYPE_LTE: //4G
                    return NetworkType.TYPE_4G;
                case TelephonyManager.NETWORK_TYPE_NR: //5G
                    return NetworkType.TYPE_5G;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NetworkType.TYPE_3G;
                default:
                    // Unlisted subtypes fall back on their name: three names count as 3G, and any
                    // other name, including an empty one, is returned as the label itself.
                    String subtype = fmtNull(info.getSubtypeName());
                    if (subtype.equalsIgnoreCase("TD-SCDMA")
                            || subtype.equalsIgnoreCase("WCDMA")
                            || subtype.equalsIgnoreCase("CDMA2000")) {
                        return NetworkType.TYPE_3G;
                    } else {
                        type = subtype;
                        break;
                    }
            }
        }
        return type;
    }

    /**
     * Get device model
     *
     * @return {@code Build.BRAND} {@code Build.MODEL}
     */
    static String getDeviceModel() {
        // The two values are joined by a single space, so brand "b" and model "m" give "b m".
        return Build.BRAND + ' ' + Build.MODEL;
    }

    public static String getDeviceUid() {
        // Builds an id with the ll_ prefix from the first source that answers: the device id, then
        // "sn" plus the SIM serial, then "uuid" plus the stored value from getUuid. Without phone
        // permission these calls throw and the UUID branch is used.
        StringBuilder devId = new StringBuilder("ll_");
        try {
            TelephonyManager telephonyManager = (TelephonyManager) SdkManager.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            if (isNotEmpty(imei)) {
                devId.append(imei);
                return devId.toString();
            }
            String simSerialNumber = telephonyManager.getSimSerialNumber();
            if (isNotEmpty(simSerialNumber)) {
                devId.append("sn").append(simSerialNumber);
                return devId.toString();
            }
        } catch (Throwable t) {
            BRLogger.w(null, t.getMessage());
        }
        return devId.append("uuid").append(getUuid()).toString();
    }

    private static String getUuid() {
        // Returns the UUID held in SdkConfig. When there is none, it reads or creates a .device
        // file at the external storage root, falls back to a file beside the cache folder, and as
        // a last step uses a fresh random UUID that is kept only in SdkConfig.
        String deviceUuid = SdkConfig.getDeviceUuid();
        if (TextUtils.isEmpty(deviceUuid)) {
            File file = new File(Environment.getExternalStorageDirectory(), ".device");
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (Throwable t) {
                BRLogger.w(t, "Failed to create");
                // Only a failed createNewFile leads here; getCacheDir().getParent() is the brgame
                // folder that holds the per-app-key cache folders.
                file = new File(getCacheDir().getParent(), ".device");
            }
            try {
                // A zero-length file is treated like a missing one and is filled with a new random
                // UUID before it is read.
                if (!file.exists() || file.length() == 0) {
                    OutputStream w = new FileOutputStream(file);
                    w.write(UUID.randomUUID().toString().getBytes());
                    closeQuietly(w);
                }
                FileInputStream input = new FileInputStream(file);
                // The file content becomes the id exactly as stored, so whatever an existing
                // .device file already holds is reused.
                deviceUuid = toString(input);
                SdkConfig.getInstance().setDeviceUuid(deviceUuid);
            } catch (Throwable t) {
                BRLogger.w(null, t.getMessage());
                deviceUuid = UUID.randomUUID().toString();
                SdkConfig.getInstance().setDeviceUuid(deviceUuid);
            }
        }
        // Returns what SdkConfig holds now rather than the local variable, so every caller gets
        // the same stored value.
        return SdkConfig.getDeviceUuid();
    }

    static String getDeviceHash() {
        // Generated once by DeviceHashProvider and stored in SdkConfig; later calls return the
        // stored value without generating it again.
        String deviceHash = SdkConfig.getDeviceHash();
        if (TextUtils.isEmpty(deviceHash)) {
            DeviceHashProvider hashProvider = new DeviceHashProvider();
            deviceHash = hashProvider.generate(SdkManager.getApplication());
            SdkConfig.getInstance().setDeviceHash(deviceHash);
        }
        return SdkConfig.getDeviceHash();
    }

    static String getAndroidId() {
        String androidId = SdkConfig.getAndroidId();
        if (TextUtils.isEmpty(androidId)) {
            try {
                androidId = Settings.Secure.getString(SdkManager.getApplication().
                        getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable t) {
                BRLogger.w(t, "Android id get fail");
                // A failed read stores "", and since the cache then still looks empty, the next
                // call tries the read again.
                androidId = "";
            }
            SdkConfig.getInstance().setAndroidId(androidId);
        }
        return SdkConfig.getAndroidId();
    }

    public static String getImei() {
        // On API 26 and above it takes slot 0 and falls back to slot 1 when slot 0 is empty; on
        // API 21 to 25 it reads a system property by reflection; below 21 it stays empty. As with
        // getAndroidId, an empty result is stored and tried again on the next call.
        String imei = SdkConfig.getImei();
        if (TextUtils.isEmpty(imei)) {
            imei = "";
            try {
                TelephonyManager telephonyManager = (TelephonyManager) SdkManager.getApplication().
                        getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Both slots are read before fmtNull chooses between them, so an exception
                    // from either slot leaves imei as "".
                    imei = fmtNull(telephonyManager.getImei(0), telephonyManager.getImei(1));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Class<?> sp = Class.forName("android.os.SystemProperties");
                    Method method = sp.getMethod("get", String.class, String.class);
                    imei = (String) method.invoke(sp, "ril.gsm.imei", "");
                }
            } catch (Throwable t) {
                BRLogger.d("Android imei get fail");
            }
            SdkConfig.getInstance().setImei(imei);
        }
        return SdkConfig.getImei();
    }

    public static Call httpGet(String url, Map<String, Object> params, BRHttpListener listener) {
        // checkNetwork is handed a retry callback. When it returns false, nothing is sent and null
        // is returned, and the callback can later call retryGet, which resends the same request.
        if (!listener.checkNetwork((dialog) -> retryGet(listener, url, params, dialog))) {
            return null;
        }
        // Parameters go into the query string, with "?" or "&" chosen by whether url already has a
        // query, and each key and value is encoded. The call is enqueued, so the listener gets the
        // result on an OkHttp worker thread, and the returned Call can be cancelled.
        StringBuilder buf = new StringBuilder(url);
        if (isNotEmpty(params)) {
            if (!fmtNull(url).contains("?")) {
                buf.append("?");
            } else {
                buf.append("&");
            }
            for (String key : params.keySet()) {
                // Keys and values are URL encoded, and a null value becomes "null".
                buf.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(params.get(key)))).append("&");
            }
            // Removes the trailing "&" left by the loop; url "a" with x=1 and y=2 gives
            // "a?x=1&y=2", with pairs in the map's iteration order.
            buf.deleteCharAt(buf.length() - 1);
        }
        Request request = new Request.Builder()
                .url(buf.toString())
                .build();
        Call call = okHttp.newCall(request);
        call.enqueue(listener);
        return call;
    }

    private static void retryGet(BRHttpListener listener, String url, Map params, AlertDialog ad) {
        // onRetry is called before the request is resent with the same listener, so the listener
        // sees the retry notice before the new call's result.
        listener.onRetry();
        httpGet(url, params, listener);
    }

    /**
     * Sends params as a multipart form body; the checkNetwork gate and the retry path work the
     * same way as in httpGet.
     */
    public static Call httpPost(String url, Map<String, Object> params, BRHttpListener listener) {
        if (!listener.checkNetwork((dialog) -> retryPost(listener, url, params, dialog))) {
            return null;
        }
        // OkHttp's MultipartBody.Builder.build needs at least one part, so this empty part lets
        // the request build even when params is empty; it is sent ahead of the real fields.
        MultipartBody.Builder mb = new MultipartBody.Builder().addFormDataPart("", "");
        if (isNotEmpty(params)) {
            for (String key : params.keySet()) {
                // Each value goes through fmtNull, so null becomes an empty string.
                mb.addFormDataPart(key, fmtNull(params.get(key)));
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .post(mb.build())
                .build();
        Call call = okHttp.newCall(request);
        call.enqueue(listener);
        return call;
    }

    public static boolean isNetworkConnected() {
        // Without ACCESS_NETWORK_STATE, or when the check throws, it reports true, so only a
        // confirmed missing or disconnected network gives false.
        Context context = SdkManager.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (BRUtils.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                return isNotEmpty(info) && info.isConnected();
            }
        } catch (Throwable t) {
            BRLogger.e(t, "Network detection failed");
        }
        return true;
    }

    private static void retryPost(BRHttpListener listener, String url, Map params, AlertDialog ad) {
        // Same order as retryGet: notify onRetry, then resend the post with the same listener.
        listener.onRetry();
        httpPost(url, params, listener);
    }

    private static boolean verifyHostname(String hostname, SSLSession session) {
        // Delegates to the platform's default hostname verifier; the shared OkHttp client calls
        // this for each TLS connection.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    public static boolean isXiaomi() {
        // Case-insensitive comparison of Build.MANUFACTURER with a fixed manufacturer name.
        String manufacturer = Build.MANUFACTURER;
        return "xiaomi".equalsIgnoreCase(manufacturer);
    }

    public static String getErrorMessage(Throwable e) {
        // Maps common network exceptions to localised strings. The order matters because later
        // types are supertypes of earlier ones: the SSL subtypes come before SSLException,
        // SocketTimeoutException and ConnectTimeoutException before InterruptedIOException, and
        // ConnectException and NoRouteToHostException before SocketException. Null gives the
        // unknown-error text, and any other throwable gives its own message, which may be null.
        Context context = SdkManager.getApplication();
        String errorText = context.getString(R.string.welvolor_error_unknown);
        if (isEmpty(e)) {
            return errorText;
        } else if (e instanceof UnknownHostException) {
            errorText = context.getString(R.string.welvolor_unknown_host);
        } else if (e instanceof ConnectTimeoutException) {
            errorText = context.getString(R.string.welvolor_connect_timeout);
        } else if (e instanceof SocketTimeoutException) {
            errorText = context.getString(R.string.welvolor_socket_timeout);
        } else if (e instanceof NoRouteToHostException) {
            errorText = context.getString(R.string.welvolor_noroute_tohost);
        } else if (e instanceof SSLProtocolException) {
            errorText = context.getString(R.string.welvolor_ssl_protocol);
        } else if (e instanceof SSLHandshakeException) {
            errorText = context.getString(R.string.welvolor_ssl_handshake);
        } else if (e instanceof SSLException) {
            errorText = context.getString(R.string.welvolor_ssl_error);
        } else if (e instanceof InterruptedIOException) {
            errorText = context.getString(R.string.welvolor_interrupted_io);
        } else if (e instanceof ConnectException) {
            errorText = context.getString(R.string.welvolor_connect_error);
        } else if (e instanceof SocketException) {
            errorText = context.getString(R.string.welvolor_socket_error);
        } else {
            errorText = e.getMessage();
        }
        return errorText;
    }

    public static String decodeText(String content) {
        // Reverses encodeText: it swaps the case of ASCII letters, then Base64-decodes the result
        // and reads it as UTF-8. Digits, "+", "/" and "=" are not touched by the swap. If decoding
        // throws, the input is returned unchanged.
        String s = content;
        try {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] >= 'A' && bytes[i] <= 'Z') {
                    // Adding or subtracting 32 moves between the upper- and lower-case ASCII
                    // ranges, for example 'A' at 65 and 'a' at 97; bytes outside both ranges are
                    // left as they are.
                    bytes[i] += 32;
                } else if (bytes[i] >= 'a' && bytes[i] <= 'z') {
                    bytes[i] -= 32;
                }
            }
            bytes = Base64.decode(bytes, Base64.NO_WRAP);
            s = new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            BRLogger.e(e);
        }
        return s;
    }

    public static String encodeText(String content) {
        // Base64 without line breaks, followed by a letter-case swap; "Hello" encodes to
        // "SGVsbG8=" and is returned as "sgvSBg8=". A null content throws inside the try, and null
        // is returned.
        String b64 = content;
        try {
            byte[] bytes = Base64.encode(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] >= 'A' && bytes[i] <= 'Z') {
                    bytes[i] += 32;
                } else if (bytes[i] >= 'a' && bytes[i] <= 'z') {
                    bytes[i] -= 32;
                }
            }
            b64 = new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            BRLogger.e(t);
        }
        return b64;
    }

    public static void setDebouncedClick(View v, View.OnClickListener clk) {
        // Each view gets its own two-slot history captured by the lambda, so the debounce applies
        // per view. A null view is ignored.
        if (isEmpty(v)) {
            return;
        }
        v.setClickable(true);
        v.setFocusable(true);
        final long[] mHits = new long[2];
        v.setOnClickListener((view) -> onDebouncedClick(mHits, clk, view));
    }

    private static void onDebouncedClick(
            long[] mHits, View.OnClickListener clk, View view) {
        // Drop clicks that come within 500ms of the previous one.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        // After the shift, slot 0 holds the previous click time and slot 1 the current one.
        // Example: clicks at 1000 and 1300 give 300, so the second click is dropped, yet it still
        // becomes the new reference, so tapping every 300ms keeps being dropped. The first click
        // compares against 0 and goes through.
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        long duration = SystemClock.uptimeMillis() - mHits[0];
        if (duration >= 500) {
            clk.onClick(view);
        }
    }

    public static void openUrl(String url) {
        // Started from the current activity, so a missing activity, or no app that can open the
        // URL, throws to the caller; launchUri catches the same failures instead.
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setData(Uri.parse(url));
        ActivityTracker.getCurrentActivity().startActivity(it);
    }
    
    public static boolean launchUri(String uri) {
        // Starts from the Application context, which needs FLAG_ACTIVITY_NEW_TASK; it returns
        // false rather than throwing when nothing can handle the URI.
        try {
            BRLogger.d("Query: %s", uri);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setData(Uri.parse(uri));
            SdkManager.getApplication().startActivity(it);
            BRLogger.d("Launch: %s", uri);
            return true;
        } catch (Throwable t) {
            BRLogger.e(t, "Failed to launch: %s", uri);
        }
        return false;
    }

    public static void hideKeyboard(View view) {
        // Uses the view's window token, so the view has to be attached to a window for the
        // keyboard to close.
        InputMethodManager imm = (InputMethodManager) view.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isNotEmpty(imm)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void toggleKeyboard() {
        // Acts on the current activity from ActivityTracker: it shows the keyboard when it is
        // hidden and hides it when it was shown by an implicit request.
        Context ctx = ActivityTracker.getCurrentActivity();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (isNotEmpty(imm)) {
            imm.toggleSoftInput(
                    InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static String randomString(int length) {
        // Each character is drawn uniformly from 62 letters and digits; a length of zero or less
        // gives an empty string.
        StringBuilder sb = new StringBuilder();

        String str = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789";
        Random random = new Random();

        for (int i = 0; i < length; i++) {
            // java.util.Random is used here, not SecureRandom.
            int number = random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    public static int withAlpha(float alpha, int color) {
        // alpha is scaled and clamped to 0..255, so 0.5 gives 127 and 1.5 gives 255. Example:
        // withAlpha(0.5f, 0xFFFF0000) keeps 0xFF0000 and sets alpha 0x7F, giving 0x7FFF0000.
        int range = Math.min(255, Math.max(0, (int) (alpha * 255)));
        // The RGB bits of color are kept and its alpha is replaced by range.
        return (range << 24) + (0x00FFFFFF & color);
    }

    public static void copyAsset(Context context, File file) throws Throwable {
        // Overwrites the target with the content of the asset of the same name, creating the file
        // first if it is missing. A failed create, or an asset that cannot be opened, throws to
        // the caller; both streams are closed by try-with-resources.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException("Failed to create: " + file);
            }
        }
        // The asset name is taken from the target file's name.
        try (InputStream is = context.getAssets().open(file.getName());
             OutputStream os = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
        }
    }

    /**
     * Find the first resumed activity that does not belong to this SDK.
     */
    public static Activity getCurrentActivity() {
        try {
            BRLogger.d("");
            // The root package is two levels above this class, so for
            // com.welvolor.android.utils.BRUtils it is com.welvolor.android, and activities under
            // it are skipped.
            String className = BRUtils.class.getName();
            String packageName = className.substring(0,
                    className.lastIndexOf("."));
            String rootPackageName = packageName.substring(0,
                    packageName.lastIndexOf("."));
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // Walks ActivityThread's internal activity records in the iteration order of its map,
            // so when several unpaused activities qualify, that order decides which one is
            // returned. Null comes back when none qualifies or any reflection step throws.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    if (!activity.getClass().getName().startsWith(rootPackageName)) {
                        return activity;
                    }
                }
            }
        } catch (Throwable t) {
            BRLogger.e(t, "Reflect failure(4)");
        }
        return null;
    }

    public static void copyToClipboard(String data) {
        ClipboardManager cm = (ClipboardManager)
                SdkManager.getApplication().
                        getSystemService(Context.CLIPBOARD_SERVICE);
        // A plain-text clip with an empty label replaces whatever is on the clipboard now.
        ClipData clipData = ClipData.newPlainText("", data);
        cm.setPrimaryClip(clipData);
    }
    
    public static void toGameMain(Activity context) {
        // Reads the class name from this activity's own meta-data key welvolor.main.activity and
        // starts that class. The finally block finishes the activity in every case, and the
        // two-argument form also finishes it, so finish is called twice when the lookup succeeds.
        try {
            ActivityInfo info = context.getPackageManager().
                    getActivityInfo(context.getComponentName(), PackageManager.GET_META_DATA);
            String mainActivity = info.metaData.getString("welvolor.main.activity");
            toGameMain(context, mainActivity);
        } catch (Throwable t) {
            BRLogger.w(t, "Launch main fail.");
            t.printStackTrace();
        } finally {
            context.finish();
        }
    }

    public static void toGameMain(Activity context, String gameMainActivity) {
        // Loads the class by name and starts it with an explicit intent; if it cannot be found or
        // started, the error is logged and the activity is still finished.
        try {
            Class<?> clsMain = Class.forName(gameMainActivity);
            Intent rIntent = new Intent(context, clsMain);
            context.startActivity(rIntent);
        } catch (Throwable t) {
            BRLogger.w(t, "Launch main fail.");
            t.printStackTrace();
        } finally {
            context.finish();
        }
    }

    /**
     * Set only after a successful read in getLocale. Failures are not cached, so after a failure
     * each call reads the asset again.
     */
    private static Locale cachedLocale = null;

    public static Locale getLocale(Context context) {
        // Reads Language from welvolor_config.json and splits it on "-": "en-US" gives language en
        // and country US, and "en" gives en with an empty country. Any failure gives
        // SIMPLIFIED_CHINESE.
        if (isNotEmpty(cachedLocale)) {
            return cachedLocale;
        }
        Locale locale;
        try {
            InputStream in = context.getAssets().open("welvolor_config.json");

            JSONObject sdkConfig = new JSONObject(BRUtils.toString(in));
            String language = sdkConfig.getString("Language");
            String[] split = language.split("-");
            if (split.length < 2) {
                split = new String[]{split[0], ""};
            }
            // createConstant is a private Locale method reached through reflection; if it is
            // missing or blocked at run time, the catch returns the fallback locale.
            Method method = Locale.class.getDeclaredMethod("createConstant", String.class, String.class);
            method.setAccessible(true);
            locale = (Locale) method.invoke(null, split[0], split[1]);
            BRLogger.d("Lang: %s %s", split[0], split[1]);
            cachedLocale = locale;
        } catch (Throwable e) {
            BRLogger.d("Device lang get fail: %s", e.getMessage());
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        return locale;
    }

    public static String fileMd5(String filename) {
        // Reads the file in 8 KB blocks so that large files are never held in memory whole; a
        // missing or unreadable file gives "".
        BigInteger bi = null;
        try {
            byte[] buffer = new byte[8192];
            int len;
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(new File(filename))) {
                while ((len = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            }
            byte[] digest = md.digest();
            // Signum 1 keeps the digest positive; %032x keeps the leading zeros.
            bi = new BigInteger(1, digest);
        } catch (Throwable t) {
            BRLogger.w(t, "Get file md5 fail.");
            return "";
        }
        return String.format("%032x", bi);
    }

    public static Drawable getAppIcon() {
        // Returns null when the package lookup fails.
        String packageName = SdkManager.getApplication().getPackageName();
        PackageManager pm = SdkManager.getApplication().getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(packageName, 0);
            return info.loadIcon(pm);
        } catch (Exception e) {
            BRLogger.w(e);
        }
        return null;
    }

    public static boolean isFullscreen(Activity activity) {
        // A null activity counts as fullscreen; otherwise only the FLAG_FULLSCREEN bit of the
        // window attributes is checked.
        if (null == activity) {
            return true;
        }
        int ft = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return ((activity.getWindow().getAttributes().flags & ft)) == ft;
    }

    public static boolean hasGoogleSignIn() {
        try {
            Class.forName("com.google.android.gms"
                    + ".auth.api.signin.GoogleSignInAccount");
        } catch (Throwable t) {
            // Ignore
        }
        return false;
    }

    public static void adaptDensity(
            Application application, int targetMaxWidth) {
        // Rescales the application's DisplayMetrics in place so that the screen width equals
        // targetMaxWidth dp, but only when the current width differs from it by more than 20 dp.
        // Example: 1080 px at density 3 is 360 dp; with target 400 the gap is 40, so density
        // becomes 2.7, densityDpi 432, and scaledDensity keeps its old ratio to density.
        DisplayMetrics dm = application.getResources().getDisplayMetrics();

        // Compares the current width in dp with the target width.
        int minDisplayWidth = Math.abs((int) (dm.widthPixels / dm.density) - targetMaxWidth);
        if (minDisplayWidth > 20) {
            final float targetDensity = (float) dm.widthPixels / targetMaxWidth;
            final float targetScaledDensity = dm.scaledDensity / dm.density * targetDensity;
            dm.density = targetDensity;
            dm.scaledDensity = targetScaledDensity;
            dm.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);
        }
    }

    public static void restartApp(Context context) {
        // Launches this package's launcher intent in a fresh task, then kills the current process
        // straight away; the intent is started before the kill, so the order of these steps must
        // stay as it is.
        Intent intent = context.getPackageManager().
                getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public static List<ResolveInfo> getLauncherActivities(Context context) {
        // Lists MAIN/LAUNCHER activities of this package only, because setPackage limits the query
        // to it.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());
        return pm.queryIntentActivities(intent, 0);
    }

    public static String formatDate(long timestamp) {
        // Uses the shared medium date formatter, so the output follows the default locale taken
        // when the class loaded.
        return dateFormat.format(timestamp);
    }

    public static String formatTime(long timestamp) {
        return timeFormat.format(timestamp);
    }

    public static String formatDateTime(long timestamp) {
        return dateTimeFormat.format(timestamp);
    }


    public static boolean isSpecialChannel() {
        // True only when the configured channel and publisher both equal their fixed values.
        return TextUtils.equals(SdkConfig.getChannel(), "yxchannelmain")
                && TextUtils.equals(SdkConfig.getPublisher(), "sampleCo");
    }

    public static void showDebug(String... messages) {
        // Runs only in debug builds: it joins the messages one per line, drops the final newline,
        // and shows them in a long toast, so "a" and "b" appear on two lines.
        if (SdkConfig.isDebug()) {
            StringBuilder sb = new StringBuilder();
            for (String message : messages) {
                sb.append(message).append("\n");
            }
            longToast(sb.toString().replaceAll("\n$", ""));
        }
    }
}

/*
 * Shows a draggable debug ball that opens a devtool and collects log entries for it. Entries
 * logged before attach are kept in pendingLogs. attach runs only when the init result enables
 * debug and the ball has no parent. It then builds the devtool for the current activity, logs a
 * few environment entries, replays the buffer and adds the ball to that activity's window manager.
 * After that, dispatch sends every entry straight to the devtool. If debug is off or attach fails,
 * the buffer is dropped and later entries are discarded unless a devtool was already built.
 */
package com.welvolor.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brplug.devtool.ui.BRUIDevtool;
import com.welvolor.android.BRApplication;
import com.welvolor.android.R;
import com.welvolor.android.core.ActivityTracker;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRFloating;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Debug floating ball.
 */
public class BRUIDebug extends HoverBall {
    /**
     * Each init call replaces this; getInstance builds it lazily from the application while it is
     * still empty.
     */
    private static BRUIDebug instance;
    private static final String KEY_CODE = "code";
    private static final String KEY_EVENT = "event";
    /**
     * Acts as a state flag as well as a buffer. It is non-null while buffering and after a
     * successful attach. It becomes null when debug is off or attach fails, which stops buffering
     * and makes the caller lookups return empty strings.
     */
    private List<LogEntry> pendingLogs = new ArrayList<>();
    private BRUIDevtool devtool;
    private WindowManager windowManager;

    public static BRUIDebug getInstance() {
        if (BRUtils.isEmpty(instance)) init(BRUtils.getApplication());
        return instance;
    }

    public static void init(Application application) {
        instance = new BRUIDebug(application);
    }

    private BRUIDebug() {
        this(SdkManager.getApplication());
    }

    public BRUIDebug(Context context) {
        this(context, null);
    }

    public BRUIDebug(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BRUIDebug(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAutoHide(false);
        setRotateAngle(0);
        setIdleAlpha(1);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        // Sets the 32 dp ball size before the base initialisation runs.
        ballSize = BRUtils.dpToPx(32);
        super.init(context, attrs);
    }

    public synchronized void attach() {
        // A ball that already has a parent, or a disabled debug flag, skips straight to dropping
        // the buffer, so the ball is added at most once.
        if (SdkConfig.getInitResult().isDebugEnabled() && BRUtils.isEmpty(getParent())) {
            final Activity topActivity = ActivityTracker.getCurrentActivity();
            try {
                // Built first so the environment entries below, and the replayed buffer, reach the
                // devtool instead of going back into pendingLogs.
                devtool = new BRUIDevtool(topActivity);
                logCode("Extend", "", "", topActivity.getApplication() instanceof BRApplication);
                logCode("BRSDK", "", "", "9.7.2");
                try {
                    // Reads a TAG field from the platform's class by reflection; get(null) needs
                    // it to be static. If it is missing or inaccessible, only the Channel entry is
                    // skipped.
                    Class<?> cls = SdkManager.getPlatform().getClass();
                    Field field = cls.getDeclaredField("TAG");
                    field.setAccessible(true);
                    logCode("Channel", "", "", field.get(null), SdkConfig.getChannel());
                } catch (Throwable e) {
                    //ignore
                }
                // Replays buffered entries with the time each was recorded, through invoke instead
                // of the live onInvoke path.
                for (LogEntry le : pendingLogs)
                    devtool.invoke(false, le.type, le.name, le.timestamp, le.args);

                WindowManager.LayoutParams params = createLayoutParams();
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.y = 0;
                params.x = 0;
                windowManager = (WindowManager) topActivity.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(this, params);
                // Success returns here, before pendingLogs is cleared. Any failure above is logged
                // and falls through to drop the buffer, even if devtool was already set.
                return;
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
        pendingLogs = null;
    }

    @Override
    protected BRFloating createBall(Context context) {
        BRFloating ball = super.createBall(context);
        Drawable drawable = context.getDrawable(R.drawable.welvolor_devtool);
        ball.setIcon(drawable);
        ball.setAnimated(false);
        return ball;
    }

    @Override
    protected BaseDialog getDialog() {
        return null;
    }

    /**
     * Any tap release opens the devtool. devtool is set only in attach, so this assumes the ball
     * was attached there.
     */
    @Override
    protected boolean onTouchUp(MotionEvent event) {
        devtool.show();
        return true;
    }

    @Override
    protected boolean onTouchMove(MotionEvent event) {
        return true;
    }

    public void logCode(String name, Object... args) {
        dispatch(KEY_CODE, name, args);
    }

    public void logCaller(Object... args) {
        // The caller's method name becomes the entry name. The caller's own caller class and
        // method, followed by the original args array, become the arguments.
        dispatch(KEY_CODE, getCallerMethod(0), getCallerClass(1), getCallerMethod(1), args);
    }

    public void logEvent(String name, Object... args) {
        dispatch(KEY_EVENT, name, args);
    }

    public void logEventCaller(Object... args) {
        dispatch(KEY_EVENT, getCallerMethod(0), getCallerClass(1), getCallerMethod(1), args);
    }

    private void dispatch(String type, String name, Object... args) {
        // Goes live once devtool exists. Before that, entries are buffered; once the buffer is
        // dropped with no devtool, they are discarded.
        if (BRUtils.isNotEmpty(devtool))
            devtool.onInvoke(type, name, System.currentTimeMillis(), args);
        else if (pendingLogs != null) pendingLogs.add(new LogEntry(type, name, args));
    }

    private String getCallerMethod(int level) {
        // The fixed offset 4 assumes a set number of frames between getStackTrace and the code
        // that called the public log method, and level 1 reads one frame further out. Adding a
        // wrapper call in between changes which frame is read.
        if (pendingLogs != null)
            return Thread.currentThread().getStackTrace()[4 + level].getMethodName();
        return "";
    }

    private String getCallerClass(int level) {
        if (pendingLogs != null)
            return Thread.currentThread().getStackTrace()[4 + level].getClassName();
        return "";
    }

    private static class LogEntry {
        /**
         * Stamped when the entry is built, so a replay shows when the log was made, not when
         * attach ran.
         */
        long timestamp = System.currentTimeMillis();
        String type;
        String name;
        Object[] args;

        public LogEntry(String type, String name, Object... args) {
            this.type = type;
            this.name = name;
            this.args = args;
        }
    }
}

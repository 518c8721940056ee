/*
 * Tracks the app's activities through Android lifecycle callbacks and forwards the events of one
 * chosen target activity to a replaceable listener. A single eagerly built instance keeps a list
 * of live activities, the latest activity seen and the target. getCurrentActivity registers that
 * instance with the Application when it is first needed. Each created activity gets its locale
 * applied, and created and resumed activities update SdkManager's floating view, but only the
 * target's callbacks reach the listener, each wrapped so that a listener exception is logged
 * instead of thrown. When a listener or the first target arrives after the target is already
 * running, the created, started and resumed events are replayed so the listener still sees it come
 * up.
 */
package com.welvolor.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.ui.BRUIAgreement;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <li><h>activity拦截代理</h></li>
 * 用来代理操作activity,不作为主功能
 *
 */
public class ActivityTracker implements BRLifecycleListener {

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static ActivityTracker getInstance() {
        // The instance is built when the class loads, so every caller gets the same object without
        // locking.
        return instance;
    }

    /**
     * 单例实例
     */
    private static final ActivityTracker instance = new ActivityTracker();

    /**
     * 栈管理
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    /**
     * 当前运行Activity
     */
    private Activity currentActivity;
    /**
     * 目标activity(sdk运行于此activity下)
     */
    private Activity targetActivity;
    /**
     * 事件转发
     */
    private BRLifecycleListener listener = new NoOpListener();

    private ActivityTracker() {
    }

    /**
     * Gets current activity.
     *
     * @return the current activity
     */
    public static Activity getCurrentActivity() {
        // The target wins over the tracked current activity, so SDK work runs on the target
        // whenever one is set.
        if (BRUtils.isNotEmpty(getInstance().targetActivity)) {
            return getInstance().targetActivity;
        }
        if (BRUtils.isEmpty(getInstance().currentActivity)) {
            // This lazy fallback runs only while nothing has been tracked yet; registering here
            // makes lifecycle tracking start even if no code registered the tracker earlier.
            final Activity ac = BRUtils.getCurrentActivity();
            if (BRUtils.isNotEmpty(ac)) {
                ac.getApplication().registerActivityLifecycleCallbacks(getInstance());
                getInstance().currentActivity = ac;
            }
        }
        return getInstance().currentActivity;
    }


    /**
     * Gets target activity.
     *
     * @return the target activity
     */
    public static Activity getTargetActivity() {
        return getInstance().targetActivity;
    }

    /**
     * 通过名称查找Activity
     *
     * @param activityName the activity name
     * @return the activity by name
     */
    public static Activity findActivityByName(String activityName) {
        return findActivityByName(activityName, true);
    }


    /**
     * 通过名称查找Activity
     *
     * @param activityName           the activity name
     * @param returnCurrentIfNotFind 查找不到是否返回当前Activity
     * @return the activity by name
     */
    public static Activity findActivityByName(String activityName, boolean returnCurrentIfNotFind) {
        // Matching uses the fully qualified class name and returns the first hit in creation
        // order, so with two instances of the same class the older one is found.
        for (final Activity activity : getInstance().activities) {
            if (TextUtils.equals(activity.getClass().getName(), activityName)) {
                return activity;
            }
        }
        // resolveTargetActivity passes false here so that a stack frame with no tracked activity
        // yields null rather than an unrelated current activity.
        return returnCurrentIfNotFind ? getCurrentActivity() : null;
    }

    /**
     * 结束所有栈中Activity
     */
    public void finishAll() {
        // The copy-on-write list iterates over a snapshot, so removals made by onActivityDestroyed
        // during this loop cannot break it.
        for (final Activity activity : activities) {
            activity.finish();
        }
    }


    /**
     * 设置事件监听
     *
     * @param listener the listener
     */
    public final void setListener(BRLifecycleListener listener) {
        this.listener = listener;
        // Replaying the start-up events lets a listener set after the target is already resumed
        // still get created, started and resumed. These go through this tracker's own methods, so
        // the locale, init and floating side effects run again, and the Bundle is empty rather
        // than real saved state.
        if (BRUtils.isNotEmpty(targetActivity)) {
            this.onActivityCreated(targetActivity, new Bundle());
            this.onActivityStarted(targetActivity);
            this.onActivityResumed(targetActivity);
        }
    }

    /**
     * 重置事件监听
     *
     * @param listener the listener
     */
    public final void resetListener(BRLifecycleListener listener) {
        // The no-op instance stands in for "no listener", so the forwarding methods never need a
        // null check.
        this.listener = new NoOpListener();
    }


    /**
     * 设置sdk运行目标activity
     *
     * @param targetActivity the target activity
     */
    public final void setTargetActivity(Activity targetActivity) {
        // This is read before the assignment: the replay runs only when the target goes from empty
        // to set, not when one target replaces another. After onActivityDestroyed clears the
        // target, the next one counts as first again.
        boolean isFirst = BRUtils.isEmpty(this.targetActivity);
        this.targetActivity = targetActivity;

        // Without a real listener there is nothing to replay to; setListener replays later
        // instead.
        if (isFirst && !(listener instanceof NoOpListener)) {
            this.onActivityCreated(targetActivity, new Bundle());
            this.onActivityStarted(targetActivity);
            this.onActivityResumed(targetActivity);
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        BRLogger.d("%s: %s", activity, savedInstanceState);
        // The locale is written into the base context's resources, so strings loaded by this
        // activity use the SDK's chosen locale.
        Resources resources = activity.getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(BRUtils.getLocale(activity));
        configuration.locale = BRUtils.getLocale(activity);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        currentActivity = activity;
        // The contains check keeps the list free of duplicates, because setListener and
        // setTargetActivity can replay this method for an activity that is already tracked.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        // This runs on every creation, so SDK setup also happens when onAppCreate was never
        // called.
        SdkManager.init(activity.getApplication());
        SdkManager.getInstance().onFloating(activity, SdkConfig.isFloatingEnabled());
        // Only the target reaches the listener, and a throwing listener must not break the
        // system's lifecycle dispatch, so errors are only logged.
        if (BRUtils.isNotEmpty(activity) && activity == targetActivity) {
            try {
                listener.onActivityCreated(activity, savedInstanceState);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        BRLogger.d("%s", activity);
        currentActivity = activity;
        if (BRUtils.isNotEmpty(activity) && activity == targetActivity) {
            try {
                listener.onActivityStarted(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        BRLogger.d("%s", activity);
        currentActivity = activity;
        BRUtils.resetFontScale(activity);
        BRUtils.setKeepScreen(true);
        //协议界面以外才执行
        if (!(activity instanceof BRUIAgreement)) {
            SdkManager.getInstance().runAfterLaunch(null);
        }
        SdkManager.getInstance().onFloating(activity, SdkConfig.isFloatingEnabled());
        if (BRUtils.isNotEmpty(activity) && activity == targetActivity) {
            try {
                listener.onActivityResumed(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        BRLogger.d("%s", activity);
        // The floating view is hidden only when the feature is enabled; onActivityResumed shows it
        // again.
        if (SdkConfig.isFloatingEnabled()) {
            SdkManager.getInstance().onFloating(activity, false);
        }
        if (BRUtils.isNotEmpty(activity) && activity == targetActivity) {
            try {
                listener.onActivityPaused(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        BRLogger.d("%s", activity);
        if (BRUtils.isNotEmpty(activity) && activity == targetActivity) {
            try {
                listener.onActivityStopped(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        BRLogger.d("%s: %s", activity, outState);
        if (BRUtils.isNotEmpty(activity) && activity == targetActivity) {
            try {
                listener.onActivitySaveInstanceState(activity, outState);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        BRLogger.d("%s", activity);
        // A destroyed target is released, so a recreated one is found again like the first.
        // currentActivity keeps its reference until the next activity comes up.
        activities.remove(activity);
        if (BRUtils.isNotEmpty(activity) && activity == targetActivity) {
            try {
                listener.onActivityDestroyed(activity);
            } catch (Throwable throwable) {
                BRLogger.w(throwable);
            }
            targetActivity = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive before any target was set, so the target is first looked up from the
        // call stack, which may also trigger the start-up replay.
        resolveTargetActivity();
        try {
            // Results are forwarded whatever activity they came from, with no target check.
            listener.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable throwable) {
            BRLogger.w(throwable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Throwable throwable) {
            BRLogger.w(throwable);
        }
    }

    @Override
    public void onConfiguration(Configuration newConfig) {
        try {
            listener.onConfiguration(newConfig);
        } catch (Throwable throwable) {
            BRLogger.w(throwable);
        }
    }

    /**
     * 未设置目标activity时，从调用栈中查找已登记的activity作为目标
     */
    private void resolveTargetActivity() {
        if (BRUtils.isEmpty(targetActivity)) {
            // The stack is walked from the innermost frame outward, so the closest calling method
            // inside a tracked activity decides. For example, a tracked activity whose
            // onActivityResult calls into the SDK is found at its own frame and becomes the
            // target.
            final StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTrace : stackTraces) {
                final Activity activity = findActivityByName(stackTrace.getClassName(), false);
                if (BRUtils.isNotEmpty(activity)) {
                    setTargetActivity(activity);
                    break;
                }
            }
        }
    }

    /**
     * The type No op listener.
     */
    static class NoOpListener implements BRLifecycleListener {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        }

        @Override
        public void onConfiguration(Configuration newConfig) {

        }
    }
}

/*
 * Coordinates the SDK from one process-wide singleton. init binds the Application, loads the sign,
 * main and channel configs from assets into SdkConfig, registers ActivityTracker and installs a
 * PlatformPlugin chosen by class name. Game-facing requests (protocol, params, login, role, pay,
 * notice, platform logout) move onto the main thread and hand off to dialogs or to the plugin.
 * Results come back through the public notify*End methods, which log, record to the debug UI and
 * pass the state to every registered BREventListener on the main thread. Several entry points call
 * init lazily when no Application is held yet.
 */
package com.welvolor.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;

import com.brplug.brgame.BRNative;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.event.BREventListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.platform.PlatformPlugin;
import com.welvolor.android.ui.AgreementDialog;
import com.welvolor.android.ui.AlertDialog;
import com.welvolor.android.ui.BRUIDebug;
import com.welvolor.android.ui.BRUILauncher;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.ui.BRUIService;
import com.welvolor.android.ui.ConfirmDialog;
import com.welvolor.android.ui.NoticeDialog;
import com.welvolor.android.ui.PayDialog;
import com.welvolor.android.ui.RoleDialog;
import com.welvolor.android.ui.UiRunner;
import com.welvolor.android.ui.WelfareDialog;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.CrashHandler;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkManager {
    /**
     * Created eagerly at class load; its application and platform fields stay unset until init
     * stores them, so getPlatform callers depend on init having run.
     */
    private static SdkManager instance = new SdkManager();

    public static SdkManager getInstance() { return instance; }

    /**
     * Steps past the three guards run at most once per process: the sign config is loaded and
     * handed to BRNative before the main and channel configs are read, and createPlatform runs
     * only after all three configs are loaded.
     */
    static void init(Application application) {
        // A second call logs and returns, so the assets are read and the lifecycle callbacks are
        // registered only once.
        if (BRUtils.isNotEmpty(getInstance().application)) { BRLogger.d("Repeat initialization"); return; }
        if (BRUtils.isEmpty(application)) {
            // Falls back to BRUtils.getApplication when the argument is empty; if that is empty
            // too, init aborts and the manager stays uninitialized.
            application = BRUtils.getApplication();
            if (BRUtils.isEmpty(application)) { BRLogger.d("Failed to reflect Context"); return; }
        }
        // Secondary processes return before the application field is stored, so in those processes
        // later calls find it unset and try init again.
        if (!BRUtils.isMainProcess(application)) { BRLogger.d("Disable non-main process initialization"); return; }
        getInstance().application = application;
        SdkConfig.getInstance().loadSignConfig(BRUtils.readAssetsString("welvolor_sign_config.json"));
        BRNative.set(SdkConfig.getNativeConfig(""));
        SdkConfig.getInstance().setHasSignConfig(BRUtils.hasSignConfig(application));
        SdkConfig.getInstance().loadConfig(BRUtils.readAssetsString("welvolor_config.json"));
        // ActivityTracker receives every Activity lifecycle event from here on; setPlatform below
        // makes the plugin its listener.
        application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        BRLogger.d("v%s", "9.7.2");
        SdkConfig.getInstance().loadChannelConfig(BRUtils.readAssetsString("welvolor_channel.json"));
        CrashHandler.getInstance().init(application);
        BRUIDebug.init(application);
        // The plugin goes through setPlatform rather than a direct assignment, so ActivityTracker
        // is re-pointed at it too.
        setPlatform(createPlatform());
        initStetho(application);
    }

    /**
     * Only in debug config: copies a dex asset into the app-private "brgame" directory and loads
     * it with a DexClassLoader whose parent is the app loader. It calls
     * Stetho.initializeWithDefaults by reflection, then rebuilds the shared OkHttp client with the
     * Stetho network interceptor. Any Throwable (missing asset, class or method) is caught and
     * only logged as a warning, and the existing client is kept whenever the failure comes before
     * setOkHttp.
     */
    private static void initStetho(Application application) {
        try {
            if (!SdkConfig.isDebug()) { return; }
            File folder = application.getDir("brgame", Context.MODE_PRIVATE);
            File libraryFile = new File(folder, "brplug-stetho-core.dex");
            BRUtils.copyAsset(application, libraryFile);
            DexClassLoader classLoader = new DexClassLoader(libraryFile.getAbsolutePath(), null, null, application.getClassLoader());
            Class<?> stetho = classLoader.loadClass("com.brplug.facebook.stetho.Stetho");
            Method method = stetho.getMethod("initializeWithDefaults", Context.class);
            method.invoke(null, application);
            BRLogger.d("Load facebook stetho success");
            Class<?> stethoInterceptor = classLoader.loadClass("com.brplug.facebook.stetho.okhttp3.StethoInterceptor");
            // newBuilder starts from the current client's settings, so existing interceptors and
            // timeouts carry over into the client that replaces it.
            OkHttpClient.Builder builder = BRUtils.getOkHttp().newBuilder();
            builder.addNetworkInterceptor((Interceptor) stethoInterceptor.newInstance());
            BRUtils.setOkHttp(builder.build());
            BRLogger.d("Load facebook stetho interceptor success");
        } catch (Throwable e) {
            BRLogger.w(null, "Load facebook failed");
        }
    }
    /**
     * Builds the plugin by reflective no-arg construction of the class named by SdkConfig. Any
     * failure, such as an empty name, a missing class, a class that is not a PlatformPlugin or a
     * throwing constructor, falls back to the base PlatformPlugin, so init always installs a
     * non-null plugin.
     */
    private static PlatformPlugin createPlatform() {
        PlatformPlugin object;
        try {
            String className = SdkConfig.getPluginClass();
            Class<?> clazz = Class.forName(className);
            object = (PlatformPlugin) clazz.newInstance();
            BRLogger.d("Plugin: %s", className);
        } catch (Throwable e) {
            BRLogger.e(e, "No third-party plugins found");
            object = new PlatformPlugin();
        }
        return object;
    }


    /**
     * Copy-on-write lets the notify methods iterate on the main thread while listeners are added
     * or removed elsewhere; each loop walks a snapshot taken when it starts.
     */
    private final List<BREventListener> listeners = new CopyOnWriteArrayList<>();

    static void addListener(BREventListener listener) {
        // Listeners already present (by equals) are not added again, so each one gets every
        // callback once.
        if (!getInstance().listeners.contains(listener)) { getInstance().listeners.add(listener); }
    }
    static void removeListener(BREventListener listener) {
        getInstance().listeners.remove(listener);
    }

    /**
     * Replacing the plugin also re-points ActivityTracker, so lifecycle events and SDK requests
     * reach the same plugin.
     */
    public static void setPlatform(PlatformPlugin platform) {
        getInstance().platform = platform;
        ActivityTracker.getInstance().setListener(platform);
    }

    public static Application getApplication() {
        // When unset, triggers BRSdkApi.onAppCreate with the reflected Application, then returns
        // the field, which can still be empty if init bailed, for example in a non-main process.
        if (BRUtils.isEmpty(getInstance().application)) { BRSdkApi.getInstance().onAppCreate(BRUtils.getApplication()); }
        return getInstance().application;
    }
    public static PlatformPlugin getPlatform() { return getInstance().platform; }

    private SdkManager() { }

    private Application application;
    private PlatformPlugin platform;

    //----------------------------------------------------------------------------------------------
    // 核心
    //----------------------------------------------------------------------------------------------
    /**
     *  启动后执行
     */
    void runAfterLaunch(final Runnable runnable) {
        // After a 100 ms delay, a launch state of 0 makes the runnable get posted through
        // UiRunner; any other state runs it directly inside the delayed worker, skipping an empty
        // runnable.
        BRUtils.runDelayed(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                if (BRUILauncher.getLaunchState(getApplication()) == 0) { UiRunner.post(runnable); }
                else if (BRUtils.isNotEmpty(runnable)) { runnable.run(); }
            }
        }, 100);
    }

    //----------------------------------------------------------------------------------------------
    // 悬浮
    //----------------------------------------------------------------------------------------------
    /**
     * 悬浮
     */
    public void onFloating(final Activity activity, final boolean floating) {
        // Requests matching the current SdkConfig state only log. SdkConfig is updated before the
        // main-thread post, so a second identical call arriving before the post runs already
        // counts as a repeat.
        if (floating != SdkConfig.isFloating()) {
            BRLogger.d("[onFloating] %s", String.valueOf(floating));
            SdkConfig.getInstance().setFloating(floating);
            BRUtils.mainThread(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    // activity can be null here, as both notifyLoginEnd and notifyLogoutEnd pass
                    // null.
                    getPlatform().doFloating(activity, floating);
                }
            });
        } else { BRLogger.d("[onFloating] Repeat %s", String.valueOf(floating)); }
    }

    //----------------------------------------------------------------------------------------------
    // 隐私
    //----------------------------------------------------------------------------------------------
    /**
     * 隐私
     */
    void checkProtocol() {
        // Lazy init, then after launch: a protocol already agreed in BRShared reports success
        // straight away, otherwise the plugin shows the protocol flow.
        if (BRUtils.isEmpty(getApplication())) { init(BRUtils.getApplication()); }
        runAfterLaunch(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                if (!BRShared.getInstance().isProtocolAgreed()) { getPlatform().doProtocol(); }
                else { notifyProtocolEnd(BRSdkState.success("")); }
            }
        });
    }
    /**
     * Logging and the debug-UI record happen on the caller's thread; only the listener fan-out
     * moves to the main thread. The other notify methods follow the same pattern.
     */
    public void notifyProtocolEnd(final BRSdkState state) {
        BRLogger.d("[onProtocolEnd] (%s)", state.getCode());
        BRUIDebug.getInstance().logEvent("onProtocolEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) { listener.onProtocolEnd(state); }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 参数
    //----------------------------------------------------------------------------------------------
    /**
     * 参数
     */
    void checkParams() {
        // Lazy init, then after launch: a missing app id or app key shows an alert whose only
        // button exits the app, so the agreement dialog is reached only with both present.
        if (BRUtils.isEmpty(getApplication())) { init(BRUtils.getApplication()); }
        runAfterLaunch(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                if (BRUtils.isEmpty(SdkConfig.getAppId()) || BRUtils.isEmpty(SdkConfig.getAppKey())) {
                    AlertDialog.create(getApplication().getString(R.string.welvolor_params_empty))
                            .setButton(R.string.welvolor_close_text, dialog -> BRUtils.exitApp()).show();
                } else { new AgreementDialog().show(); }
            }
        });
    }
    /**
     * Delivered to listeners as onInitFinished.
     */
    public void notifyInitEnd(final BRSdkState state) {
        BRLogger.d("[onInitEnd] (%s)", state.getCode());
        BRUIDebug.getInstance().logEvent("onInitEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) { listener.onInitFinished(state); }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 登录
    //----------------------------------------------------------------------------------------------
    private long lastLoginTime = 0L;

    /**
     * 登录
     */
    void login(final boolean force) {
        // Chat is closed and the ball hidden on every call, including each delayed retry.
        BRUIService.getInstance().closeChat();
        BRUIService.getInstance().showBall(false);
        // Until SdkConfig has an init result, login re-queues itself every 500 ms with no retry
        // limit, keeping the same force flag.
        if (BRUtils.isEmpty(SdkConfig.getInitResult())) {
            BRUtils.runDelayed(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable { login(force); }
            }, 500);
        } else {
            // Time is in whole seconds. If the last login was armed at 1000, a call at 1004 gives
            // 4 < 5 and only shows the repeat toast, while one at 1005 proceeds. lastLoginTime
            // starts at 0, so the first login always passes.
            final long now = System.currentTimeMillis() / 1000;
            if (now - lastLoginTime < 5) {
                BRUtils.shortToast(getApplication().getString(R.string.welvolor_login_repeat));
            } else {
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        // The time is recorded on the main thread just before login starts,
                        // which is what arms the 5 s guard, with or without confirmation.
                        lastLoginTime = now;
                        // With confirmation required, doLogin runs only from onDismiss, so it
                        // starts whichever way the ConfirmDialog is closed.
                        if (SdkConfig.getInitResult().isConfirmRequired()) {
                            new ConfirmDialog() {
                                @Override
                                public void onDismiss(DialogInterface di) {
                                    super.onDismiss(di);
                                    getPlatform().doLogin(force);
                                }
                            }.show();
                        } else {
                            getPlatform().doLogin(force);
                        }
                    }
                });
            }
        }
    }
    /**
     * Listeners are told first; on success the floating UI is then set to SdkConfig.isLoggedIn
     * rather than forced on.
     */
    public void notifyLoginEnd(final BRSdkState state, final BRSdkUser user) {
        BRLogger.d("[onLoginEnd] (%s) %s", state.getCode(), BRJson.toJson(user));
        BRUIDebug.getInstance().logEvent("onLoginEnd", state, user);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) { listener.onLoginFinished(state, user); }
                if (state.getCode() == BRSdkState.Code.success) {
                    onFloating(null, SdkConfig.isLoggedIn());
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 上报角色信息
    //----------------------------------------------------------------------------------------------
    /**
     * 上报角色信息
     */
    void upRole(final BRSdkRole role) {
        // When not logged in, only a toast is shown and notifyUpRoleEnd is never called for this
        // role.
        if (!SdkConfig.isLoggedIn()) { BRUtils.shortToast(getApplication().getString(R.string.welvolor_not_login)); }
        else {
            // Every event except create schedules the welfare dialog before RoleDialog is shown;
            // showNotice cancels that schedule.
            if (role.getRoleEvent() != BRSdkRole.Event.create) { WelfareDialog.getInstance().schedule(role); }
            BRUtils.mainThread(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable { new RoleDialog(role).show(); }
            });
        }
    }
    public void notifyUpRoleEnd(final BRSdkState state, final BRSdkRole role) {
        BRLogger.d("[onUpRoleEnd] (%s) %s", state.getCode(), BRJson.toJson(role));
        // The debug UI records only the state here, not the role, unlike the login and pay
        // notifications.
        BRUIDebug.getInstance().logEvent("onUpRoleEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) { listener.onUpRoleFinished(state, role); }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 支付
    //----------------------------------------------------------------------------------------------
    /**
     * 支付
     */
    void pay(final BRSdkPay pay) {
        // As with upRole, a logged-out call only shows a toast and produces no notifyPayEnd
        // callback.
        if (!SdkConfig.isLoggedIn()) { BRUtils.shortToast(getApplication().getString(R.string.welvolor_not_login)); }
        else { BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable { new PayDialog(pay).start(); }
        }); }
    }
    public void notifyPayEnd(final BRSdkState state, final BRSdkPay pay) {
        BRLogger.d("[onPayEnd] (%s) %s", state.getCode(), BRJson.toJson(pay));
        BRUIDebug.getInstance().logEvent("onPayEnd", state, pay);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) { listener.onPayFinished(state, pay); }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 公告
    //----------------------------------------------------------------------------------------------
    /**
     * 公告
     */
    void showNotice() {
        // Showing the notice cancels the welfare request scheduled for the role.
        WelfareDialog.getInstance().cancelSchedule();
        // The notice dialog is shown on the main thread.
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable { new NoticeDialog().show(); }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 注销
    //----------------------------------------------------------------------------------------------
    public void notifyLogoutEnd(final BRSdkState state) {
        BRLogger.d("[onLogoutEnd] (%s)", state.getCode());
        BRUIDebug.getInstance().logEvent("onLogoutEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : listeners) { listener.onLogoutFinished(state); }
                // Listeners see the result before clearLogin runs, so login data is still present
                // during their callback; the floating UI is then synced to the cleared state.
                if (state.getCode() == BRSdkState.Code.success) {
                    SdkConfig.getInstance().clearLogin();
                    onFloating(null, SdkConfig.isLoggedIn());
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 平台退出登录
    //----------------------------------------------------------------------------------------------
    /**
     * 平台退出登录
     */
    void platformLogout() {
        // Logout is delegated to the plugin on the main thread.
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable { getPlatform().doLogout(); }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 退出
    //----------------------------------------------------------------------------------------------
    public void notifyExitEnd(final BRSdkState state) {
        BRLogger.d("[onExitEnd] (%s)", state.getCode());
        BRUIDebug.getInstance().logEvent("onExitEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // 监听器异常不影响退出
                try { for (BREventListener listener : listeners) { listener.onExitFinished(state); } }
                catch (Throwable ignored) { }
                // The app exits only on success, and only after every listener has had the
                // callback.
                if (state.getCode() == BRSdkState.Code.success) { BRUtils.exitApp(); }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 权限
    //----------------------------------------------------------------------------------------------
    public void requestPermissions(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> listener, boolean request) {
        // Lazy init so BRUIPermission has an Application before the request is passed through with
        // its listener and request flag.
        if (BRUtils.isEmpty(getApplication())) { init(BRUtils.getApplication()); }
        BRUIPermission.request(permissions, listener, request);
    }

    //----------------------------------------------------------------------------------------------
    SdkConfig getSdkData() {
        // Returns the process-wide SdkConfig singleton, not a copy.
        return SdkConfig.getInstance();
    }

    void dispatchConfiguration(Configuration newConfig) {
        // Configuration changes reach ActivityTracker, whose listener is the plugin set by
        // setPlatform.
        ActivityTracker.getInstance().onConfiguration(newConfig);
    }
}

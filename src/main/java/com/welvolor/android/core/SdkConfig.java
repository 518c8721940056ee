/*
 * Keeps the SDK's configuration and run state in one singleton whose static getters all read the
 * same instance. The three load methods fill the settings from JSON strings, and the setters and
 * Session store init, login, role, device and floating state as the run goes on. Each load method
 * overwrites all of its fields, so a key missing from a later call falls back to its default.
 * Reads that depend on state, such as isFloatingEnabled, isDebugEnabled and getAccount, give
 * different answers before and after init or login.
 */
package com.welvolor.android.core;

import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.data.BRInitResult;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.WelfareInfo;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import org.json.JSONObject;

/**
 * SDK settings from the config assets, and the state of this run (init, login, role).
 * <p>
 * welvolor_sign_config.json: AppId, AppKey. welvolor_config.json: Language, BaseUrl, Floating,
 * Welfare {Enabled, DelaySeconds}, Debug, Release, DisplayTag. welvolor_channel.json: Publisher,
 * Platform, Plugin (a PlatformPlugin subclass).
 */
public class SdkConfig {
    /**
     * Created eagerly at class load; the private constructor means this is the only instance.
     */
    private static final SdkConfig instance = new SdkConfig();

    public static SdkConfig getInstance() {
        return instance;
    }

    private SdkConfig() {
    }

    private String appId = "";
    private String appKey = "";
    private boolean hasSignConfig;
    private String baseUrl = "";
    private boolean floatingEnabled;
    private boolean debug;
    /**
     * True until a loaded config says otherwise, which matches loadConfig's default for a missing
     * Release key.
     */
    private boolean release = true;
    private String displayTag = "";
    /**
     * Final and shared: loadConfig updates this object in place rather than replacing it.
     */
    private final WelfareConfig welfareConfig = new WelfareConfig();
    private String channel = "";
    private String publisher = "";
    private String platform = "";
    private String pluginClass = "";

    /**
     * The visibility flag that setFloating and Session.setFloatingVisible both write.
     */
    private boolean floating;
    private float fontScale = 1.0f;
    private BRInitResult initResult;
    private BRLoginResult loginResult;
    private BRSdkRole roleInfo;
    private final Session session = new Session();
    private String deviceUuid;
    private String deviceHash;
    private String androidId;
    private String imei;

    //----------------------------------------------------------------------------------------------
    // 配置加载
    //----------------------------------------------------------------------------------------------
    public void loadSignConfig(String json) {
        // Bad or null JSON gives an empty object, so both ids become "".
        JSONObject config = parse(json);
        appId = config.optString("AppId");
        appKey = config.optString("AppKey");
    }

    public void loadConfig(String json) {
        JSONObject config = parse(json);
        baseUrl = config.optString("BaseUrl");
        floatingEnabled = config.optBoolean("Floating");
        debug = config.optBoolean("Debug");
        // A config without a Release key stays in release mode; any other missing boolean is
        // false.
        release = config.optBoolean("Release", true);
        displayTag = config.optString("DisplayTag");
        JSONObject welfare = config.optJSONObject("Welfare");
        // Enabled is false when the Welfare object is missing, even if other keys are present.
        welfareConfig.enabled = BRUtils.isNotEmpty(welfare) && welfare.optBoolean("Enabled");
        // The delay is -1 when Welfare or its DelaySeconds is missing, e.g.
        // {"Welfare":{"Enabled":true}} gives enabled true and delay -1.
        welfareConfig.delaySeconds = BRUtils.isEmpty(welfare) ? -1 : welfare.optInt("DelaySeconds", -1);
    }

    public void loadChannelConfig(String json) {
        JSONObject config = parse(json);
        publisher = config.optString("Publisher");
        platform = config.optString("Platform");
        pluginClass = config.optString("Plugin");
        // Reads the application from SdkManager, so that application must be set before this load
        // runs; a null channel becomes "".
        channel = BRUtils.fmtNull(BRUtils.getChannel(SdkManager.getApplication()), "");
    }

    private static JSONObject parse(String json) {
        try {
            // A null string parses as "{}", so a missing file behaves like an empty config.
            return new JSONObject(BRUtils.fmtNull(json, "{}"));
        } catch (Throwable t) {
            // The error is logged rather than thrown, and callers then see only the defaults.
            BRLogger.w(t, "Bad config");
            return new JSONObject();
        }
    }

    public void setHasSignConfig(boolean hasSignConfig) {
        this.hasSignConfig = hasSignConfig;
    }

    /**
     * The config handed to the native library: the app id and key, or {@code def} when neither is
     * set.
     */
    public static String getNativeConfig(String def) {
        // def is returned only when both are empty; if just one is set, the JSON still carries
        // both, e.g. {"appId":"a1","appKey":""}.
        if (BRUtils.isEmpty(getAppId()) && BRUtils.isEmpty(getAppKey())) {
            return def;
        }
        try {
            return new JSONObject().put("appId", getAppId()).put("appKey", getAppKey()).toString();
        } catch (Throwable t) {
            // A JSON failure also falls back to def.
            return def;
        }
    }

    //----------------------------------------------------------------------------------------------
    // 参数
    //----------------------------------------------------------------------------------------------
    public static String getAppId() { return instance.appId; }
    public static String getAppKey() { return instance.appKey; }
    public static String getAppKey(String def) { return BRUtils.fmtNull(instance.appKey, def); }
    public void setAppId(String appId) { this.appId = appId; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public static String getChannel() { return instance.channel; }
    public static String getPublisher() { return instance.publisher; }
    public static String getPlatform() { return instance.platform; }
    public static String getPluginClass() { return instance.pluginClass; }
    public static String getUrl(String path) { return BRUtils.fmtUrl(instance.baseUrl, path); }
    /**
     * Puts "api" in front of the path before joining it with the base URL, e.g. "/login" becomes
     * "api/login".
     */
    public static String getApiUrl(String path) { return BRUtils.fmtUrl(instance.baseUrl, "api" + path); }
    /**
     * The Debug flag from the config file, independent of the debug flag in the init result.
     */
    public static boolean isDebug() { return instance.debug; }
    /** Debugging that the init result turns on (the debug ball, WebView debugging). */
    public static boolean isDebugEnabled() { return BRUtils.isNotEmpty(instance.initResult) && instance.initResult.isDebugEnabled(); }
    public static boolean isRelease() { return instance.release; }
    public static String getDisplayTag() { return instance.displayTag; }

    //----------------------------------------------------------------------------------------------
    // 悬浮
    //----------------------------------------------------------------------------------------------
    public static boolean isFloating() { return instance.floating; }
    /**
     * Writes the same field as Session.setFloatingVisible.
     */
    public void setFloating(boolean floating) { this.floating = floating; }
    /** The floating ball is configured on and a user is logged in. */
    public static boolean isFloatingEnabled() { return instance.floatingEnabled && isLoggedIn(); }
    public void setFontScale(float fontScale) { this.fontScale = fontScale; }

    //----------------------------------------------------------------------------------------------
    // 运行状态
    //----------------------------------------------------------------------------------------------
    public static BRInitResult getInitResult() { return instance.initResult; }
    public void setInitResult(BRInitResult initResult) { this.initResult = initResult; }
    public static BRLoginResult getLoginResult() { return instance.loginResult; }
    public void setLoginResult(BRLoginResult loginResult) { this.loginResult = loginResult; }
    /**
     * Login state is simply whether a login result is held; clearLogin is what makes this false
     * again.
     */
    public static boolean isLoggedIn() { return BRUtils.isNotEmpty(instance.loginResult); }
    /**
     * Dereferences the login result, so callers must first check isLoggedIn.
     */
    public static BRLoginResult.Account getAccount() { return instance.loginResult.getAccount(); }

    /**
     * The role is dropped together with the login, so after a logout getRoleInfo is null and
     * isFloatingEnabled is false.
     */
    public void clearLogin() {
        loginResult = null;
        roleInfo = null;
    }

    public static BRSdkRole getRoleInfo() { return instance.roleInfo; }
    public void setRoleInfo(BRSdkRole roleInfo) { this.roleInfo = roleInfo; }
    public static Session getSession() { return instance.session; }
    /**
     * Null until Session.setWelfareInfo has been called.
     */
    public static WelfareInfo getWelfareInfo() { return instance.session.welfareInfo; }
    public static boolean isWelfareEnabled() { return instance.welfareConfig.enabled; }
    public static WelfareConfig getWelfareConfig() { return instance.welfareConfig; }

    //----------------------------------------------------------------------------------------------
    // 设备
    //----------------------------------------------------------------------------------------------
    public static String getDeviceUuid() { return instance.deviceUuid; }
    public void setDeviceUuid(String deviceUuid) { this.deviceUuid = deviceUuid; }
    public static String getDeviceHash() { return instance.deviceHash; }
    public void setDeviceHash(String deviceHash) { this.deviceHash = deviceHash; }
    public static String getAndroidId() { return instance.androidId; }
    public void setAndroidId(String androidId) { this.androidId = androidId; }
    public static String getImei() { return instance.imei; }
    public void setImei(String imei) { this.imei = imei; }

    /**
     * 本次运行的会话状态
     */
    public static class Session {
        /**
         * Set through setWelfareInfo and read only through SdkConfig.getWelfareInfo.
         */
        private WelfareInfo welfareInfo;

        public void setWelfareInfo(WelfareInfo welfareInfo) { this.welfareInfo = welfareInfo; }
        /** Whether the floating ball shows: the value isFloating() reads. */
        public void setFloatingVisible(boolean floatingVisible) { instance.floating = floatingVisible; }
    }

    /**
     * 福利配置
     */
    public static class WelfareConfig {
        /**
         * Written only by loadConfig, which reaches into this nested class.
         */
        private boolean enabled;
        private int delaySeconds = -1;

        /** Seconds before the first welfare request; negative stops it. */
        public int getDelaySeconds() { return delaySeconds; }
    }
}

package com.welvolor.android.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.brplug.oaid.BROAID;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.event.BREventListener;
import com.welvolor.android.event.BROAIDListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIDebug;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 *  <li><h>接口SDK主要实现类，完成sdk业务功能</h></li>
 *
 */

public class BRSdkApi implements IBRSdkApi {


    private BRSdkApi() {
    }

    /**
     * Provides this instance.
     *
     * @return the sdk api
     */
    public static IBRSdkApi getInstance() {
        return Instance.INSTANCE.instance;
    }

    @Override
    public Context onAttach(Context base) {
        BROAID.getInstance().onAttach(base);
        Locale.setDefault(BRUtils.getLocale(base));
        final Configuration configuration = base.getResources().getConfiguration();
        // Both the deprecated field and setLocale are written, so code that reads either one sees
        // the same locale.
        configuration.locale = Locale.getDefault();
        configuration.setLocale(configuration.locale);
        return base.createConfigurationContext(configuration);
    }

    /**
     * 在Application创建时初始化SDK
     *
     * @param app 运行主应用
     */
    @Override
    public void onAppCreate(Application app) {
        BRLogger.d("");

        // SdkManager.init is also called from ActivityTracker.onActivityCreated, so initialisation
        // must tolerate being run more than once.
        SdkManager.init(app);


    }

    /**
     * 设置事件监听
     *
     * @param event the event
     */
    @Override
    public void setEventListener(BREventListener event) {
        BRLogger.d("");
        // The debug overlay logs the caller of each public entry point; this only records the call
        // and does not change the flow.
        BRUIDebug.getInstance().logEventCaller(new Object[]{""});
        SdkManager.addListener(event);
    }

    /**
     * Remove listener.
     *
     * @param event the event
     */
    @Override
    public void removeListener(BREventListener event) {
        BRLogger.d("");
        BRUIDebug.getInstance().logEventCaller(new Object[]{""});
        SdkManager.removeListener(event);
    }

    /**
     * Show protocol.
     */
    @Override
    @Deprecated
    public void showProtocol() {
        // Kept only as an alias, so both names always reach the same protocol check.
        onProtocol();
    }

    @Override
    public void onProtocol() {
        BRLogger.d("");

        BRUIDebug.getInstance().logEventCaller(new Object[]{"..."});
        SdkManager.getInstance().checkProtocol();
    }

    /**
     * 申请权限 请在onRequestPermissionsResult回调中处理权限结果
     * 示例：
     * <blockquote><pre>
     *     //调用sdk权限申请
     *     instance.onPermission(permissions,listener);
     *
     *     //activity中回调
     *    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {// 将回调交给sdk
     *          instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
     *      }
     * </pre></blockquote>
     *
     * @param permissions 权限列表
     * @param listener    监听
     */
    @Override
    public void onPermission(BRUIPermission.Permission[] permissions, final BRValueListener<BRUIPermission.Permission[]> listener) {
        // The two-argument form always shows the permission tip dialog.
        this.onPermission(permissions, listener, true);
    }


    /**
     * 申请权限 请在onRequestPermissionsResult回调中处理权限结果
     * 示例：
     * <blockquote><pre>
     *     //调用sdk权限申请
     *     instance.onPermission(permissions,listener);
     *
     *     //activity中回调
     *    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {// 将回调交给sdk
     *          instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
     *      }
     * </pre></blockquote>
     *
     * @param permissions 权限列表
     * @param listener    监听
     * @param showTip     是否显示权限申请提示对话框
     */
    @Override
    public void onPermission(BRUIPermission.Permission[] permissions, final BRValueListener<BRUIPermission.Permission[]> listener, boolean showTip) {
        BRLogger.d("%s", Arrays.toString(permissions));
        BRUIDebug.getInstance().logCaller(new Object[]{permissions});
        SdkManager.getInstance().requestPermissions(permissions, listener, showTip);
    }

    /**
     * 设置应用参数后执行初始化
     *
     * @param gameId  the app id
     * @param channel the app key
     */
    @Override
    @Deprecated
    public void onInit(String gameId, String channel) {
        BRLogger.d("%s %s", gameId, channel);
        // The game id is stored as the app id and the channel as the app key before the parameter
        // check runs, so onInit() sees the values passed here.
        SdkConfig.getInstance().setAppId(gameId);
        SdkConfig.getInstance().setAppKey(channel);
        onInit();
    }

    @Override
    public void onInit() {
        BRLogger.d("");

        BRUIDebug.getInstance().logEventCaller(new Object[]{"..."});
        SdkManager.getInstance().checkParams();
    }

    /**
     * Login.
     */
    @Override
    public void onLogin() {
        BRLogger.d("");
        BRUIDebug.getInstance().logEventCaller(new Object[]{"..."});
        // Only the first onLogin call in this process passes true, and later calls pass false. The
        // flag is cleared after the call returns, so it stays true if login throws.
        SdkManager.getInstance().login(firstLogin);

        firstLogin = false;
    }

    /**
     * Up role.
     *
     * @param roleData the role data
     */
    @Override
    public void onUpRole(BRSdkRole roleData) {
        BRLogger.d("%s", BRJson.toJson(roleData));
        BRUIDebug.getInstance().logEventCaller(roleData, "...");
        SdkManager.getInstance().upRole(roleData);
    }

    /**
     * On pay.
     *
     * @param pay the pay
     */
    @Override
    public void onPay(BRSdkPay pay) {
        BRLogger.d("%s", BRJson.toJson(pay));
        BRUIDebug.getInstance().logEventCaller(pay, "...");
        SdkManager.getInstance().pay(pay);
    }

    /**
     * 触发logout回调事件
     */
    @Override
    public void onLogout() {
        BRLogger.d("");
        BRUIDebug.getInstance().logEventCaller(new Object[]{"..."});
        // Logout only shows a notice here; the platform logout itself is done by onExit.
        SdkManager.getInstance().showNotice();
    }

    /**
     * 在需要切换账号或退出游戏时，调用此接口
     */
    @Override
    public void onExit() {
        BRLogger.d("");
        BRUIDebug.getInstance().logEventCaller(new Object[]{"..."});
        SdkManager.getInstance().platformLogout();
    }

    /**
     * 获取oaid（已废弃，始终回调空字符串）
     *
     * @param listener 获取回调
     */
    @Override
    @Deprecated
    public void getOAID(BROAIDListener listener) {
        Log.w("BRSDK", "接口(getOAID)已废弃，请自行接入相关功能");
        BRUIDebug.getInstance().logEventCaller(listener);
        // The listener is called at once on the caller's thread with an empty string. It must not
        // be null, or this throws.
        listener.onFinished("");
    }

    /**
     * On request permissions result.
     *
     * @param requestCode  the request code
     * @param permissions  the permissions
     * @param grantResults the grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BRLogger.d("%d %s %s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        // Result events reach the SDK listener through the tracker, which catches and logs
        // anything the listener throws.
        ActivityTracker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        BRUIDebug.getInstance().logEventCaller(requestCode);
    }

    /**
     * On activity result.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BRLogger.d("%d %d %s", requestCode, resultCode, data);
        ActivityTracker.getInstance().onActivityResult(requestCode, resultCode, data);
        BRUIDebug.getInstance().logEventCaller(requestCode);
    }


    /**
     * On configuration.
     *
     * @param newConfig the new config
     */
    @Override
    public void onConfiguration(Configuration newConfig) {
        BRLogger.d("");

        SdkManager.getInstance().dispatchConfiguration(newConfig);
    }


    /**
     * This is instance state on a singleton, so it is shared across all callers for the life of
     * the process.
     */
    private boolean firstLogin = true;

    /**
     * Gets sdk core.
     *
     * @return the sdk core
     */
    SdkManager getSdkCore() {
        return SdkManager.getInstance();
    }

    /**
     * 单例持有者
     */
    enum Instance {
        /**
         * Instance instance.
         */
        INSTANCE;
        /**
         * The instance.
         */
        BRSdkApi instance = new BRSdkApi();
    }
}

/*
 * Lists the calls a game makes on the SDK, in roughly the order they are used. onAttach and
 * onAppCreate come from the Application, as BRApplication shows; the game then sets its listener,
 * opens the protocol, and after each event moves on to init, login, role report and pay. Results
 * come back through BREventListener rather than as return values. The last three methods take
 * activity callbacks that the game forwards after calling super.
 */
package com.welvolor.android.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.event.BREventListener;
import com.welvolor.android.event.BROAIDListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.ui.BRUIPermission;

/**
 * What a game calls on the SDK, through {@link BRSdkApi#getInstance()}.
 */
public interface IBRSdkApi {
    /**
     * BRApplication passes the returned context to super.attachBaseContext, so the SDK decides
     * which context the application runs on.
     */
    Context onAttach(Context base);

    void onAppCreate(Application app);

    /**
     * Should be called before onProtocol, so the protocol's end event has somewhere to go.
     */
    void setEventListener(BREventListener event);

    void removeListener(BREventListener event);

    @Deprecated
    void showProtocol();

    void onProtocol();

    void onPermission(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> listener);

    void onPermission(BRUIPermission.Permission[] permissions, BRValueListener<BRUIPermission.Permission[]> listener, boolean showTip);

    @Deprecated
    void onInit(String gameId, String channel);

    void onInit();

    void onLogin();

    void onUpRole(BRSdkRole roleData);

    void onPay(BRSdkPay pay);

    void onLogout();

    void onExit();

    @Deprecated
    void getOAID(BROAIDListener listener);

    /**
     * Forwarded by the game's activity after super, like the two methods below.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfiguration(Configuration newConfig);
}

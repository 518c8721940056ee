/*
 * Lists the callbacks through which a game receives the SDK's results, one for each action of
 * IBRSdkApi from the protocol through exit. Every callback carries a BRSdkState, and the example
 * game reads its code to decide whether to make the next call. Login, role and pay also pass back
 * the user, role or order they concern.
 */
package com.welvolor.android.event;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;

/**
 * 游戏接收SDK事件的监听
 */
public interface BREventListener {
    void onProtocolEnd(BRSdkState state);

    void onInitFinished(BRSdkState state);

    /**
     * The example treats user as possibly null and reads its fields only when it is present.
     */
    void onLoginFinished(BRSdkState state, BRSdkUser user);

    void onUpRoleFinished(BRSdkState state, BRSdkRole role);

    /**
     * Passes the order back, so its server order id can be read here.
     */
    void onPayFinished(BRSdkState state, BRSdkPay pay);

    void onLogoutFinished(BRSdkState state);

    void onExitFinished(BRSdkState state);
}

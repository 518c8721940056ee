/*
 * Drives the SDK through one full session from an Activity: onCreate registers this activity as
 * the event listener and opens the protocol screen, and each event callback then starts the next
 * call. Protocol, init and login continue only on a success code; role report, pay, logout and
 * exit follow whatever their state. The shared `sdk` singleton and the fixed `role` are the only
 * state. The lifecycle overrides forward permission results, activity results and configuration
 * changes to the SDK after the platform has handled them.
 */
package com.welvolor.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.IBRSdkApi;
import com.welvolor.android.event.BREventListener;

/**
 * The example game: it walks through the SDK's calls, each one once the event of the one before
 * has arrived, and prints every event it hears.
 */
public class GameActivity extends Activity implements BREventListener {
    /**
     * Package-visible so the play-through test can register the same id and key pair with its
     * server.
     */
    static final String GAME_ID = "demo-game";
    static final String GAME_KEY = "demo-key";
    private final IBRSdkApi sdk = BRSdkApi.getInstance();
    /**
     * Built once and reused: it is the role reported after a successful login, with login as its
     * report event.
     */
    private final BRSdkRole role = new BRSdkRole().setRoleId("r-1001").setRoleName("Aria")
            .setRoleLevel("12").setVipLevel("1").setServerId("s1").setServerName("Dawn")
            .setGender(BRSdkRole.Gender.female).setRoleEvent(BRSdkRole.Event.login);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener must be set before onProtocol, or the protocol's end event has no receiver
        // and the chain never starts.
        sdk.setEventListener(this);
        sdk.onProtocol();
    }

    @Override
    public void onProtocolEnd(BRSdkState state) {
        print("onProtocolEnd", state, "");
        // A failed protocol stops the chain here: there is no init, login or later call.
        if (state.getCode() == BRSdkState.Code.success) sdk.onInit(GAME_ID, GAME_KEY);
    }

    @Override
    public void onInitFinished(BRSdkState state) {
        print("onInitFinished", state, "");
        // Login starts only after init reports success.
        if (state.getCode() == BRSdkState.Code.success) sdk.onLogin();
    }

    @Override
    public void onLoginFinished(BRSdkState state, BRSdkUser user) {
        // The user may be null, so its fields are printed only when it is present.
        print("onLoginFinished", state, user == null ? "" : "uid=" + user.getUid() + " userName=" + user.getUserName());
        if (state.getCode() == BRSdkState.Code.success) sdk.onUpRole(role);
    }

    @Override
    public void onUpRoleFinished(BRSdkState state, BRSdkRole role) {
        print("onUpRoleFinished", state, "roleId=" + role.getRoleId() + " roleName=" + role.getRoleName()
                + " serverId=" + role.getServerId());
        // The order id is "cp-" plus the current milliseconds, so each run sends a new id; the
        // order is placed whatever the role report's state.
        sdk.onPay(new BRSdkPay().setCpOrderId("cp-" + System.currentTimeMillis())
                .setProductId("gems-60").setProductName("60 gems").setAmount("6.00"));
    }

    @Override
    public void onPayFinished(BRSdkState state, BRSdkPay pay) {
        print("onPayFinished", state, "cpOrderId=" + pay.getCpOrderId() + " orderId=" + pay.getOrderId()
                + " amount=" + pay.getAmount());
        // Logout and exit are both called right away, without waiting for the logout event, and
        // whether or not the payment succeeded.
        sdk.onLogout();
        sdk.onExit();
    }

    @Override
    public void onLogoutFinished(BRSdkState state) {
        print("onLogoutFinished", state, "");
    }

    @Override
    public void onExitFinished(BRSdkState state) {
        print("onExitFinished", state, "");
    }

    /**
     * Prints one line per event, e.g. "[game] onInitFinished code=success message=ok " with the
     * extra fields after the last space.
     */
    private static void print(String event, BRSdkState state, String fields) {
        System.out.println("[game] " + event + " code=" + state.getCode() + " message=" + state.getMessage() + " " + fields);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK sees the permission result only after the platform's own handling.
        sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded so screens the SDK started can receive their answers.
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes go to the SDK under its onConfiguration name.
        sdk.onConfiguration(newConfig);
    }
}

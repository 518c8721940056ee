package com.welvolor.android.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.event.BRLifecycleListener;
import com.welvolor.android.ui.BRUIAgreement;
import com.welvolor.android.ui.BRUIFloating;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.ui.LoginDialog;

/**
 * The SDK's own platform. A channel names a subclass in welvolor_channel.json ("Plugin") to
 * replace these steps; as the tracker's lifecycle listener it also receives the activity events
 * and results a game forwards.
 */
public class PlatformPlugin implements BRLifecycleListener {
    public static final String TAG = "welvolor";

    /**
     * Kept public and without arguments for the subclasses a channel names in
     * welvolor_channel.json.
     */
    public PlatformPlugin() {
    }

    /**
     * Opens the protocol screen.
     */
    public void doProtocol() {
        Context context = SdkManager.getApplication();
        Intent intent = new Intent(context, BRUIAgreement.class);
        // The application context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the SDK's login; {@code force} is true on the first login of a run.
     */
    public void doLogin(boolean force) {
        LoginDialog.open(force);
    }

    /**
     * Logs the account out.
     */
    public void doLogout() {
        // Reports the logout as finished at once, with an empty message.
        SdkManager.getInstance().notifyLogoutEnd(BRSdkState.success(""));
    }

    /**
     * Shows or hides the floating ball.
     */
    public void doFloating(Activity activity, boolean floating) {
        BRUIFloating.getInstance().showBall(floating);
    }

    /**
     * Hands a permission answer the game forwarded to the SDK's pending permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This forward is the only way the pending permission request gets its answer; without it
        // the request's listener is never called.
        BRUIPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

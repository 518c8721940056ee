/*
 * Shows a centred login chooser with Google, Facebook and account login buttons. It also reveals
 * extra buttons whose view ids match the keys of getPlatforms. initView loads the layout, wires
 * the three fixed buttons, reveals matching platform buttons and then runs the inherited view and
 * listener setup. Google hides the chooser and starts the GoogleLogin activity, whose static
 * listener shows the chooser again when that activity is destroyed. Account login closes the
 * chooser and opens a LoginDialog that gets the same quickLogin flag.
 */
package com.welvolor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRUtils;

public class BRUIPlatforms extends LoginDialog {
    private boolean quickLogin;

    BRUIPlatforms(boolean quickLogin) {
        // The base is built with false; the flag given here is kept only to hand to the account
        // login dialog opened from brLogin.
        super(false);
        this.quickLogin = quickLogin;
    }

    @Override
    void initView() {
        setDialogGravity(Gravity.CENTER);
        setContentView(R.layout.welvolor_platforms);
        logoView = findViewById(R.id.brLogo);

        TextView brTitle = findViewById(R.id.brTitle);
        brTitle.setText(R.string.welvolor_login_quick);
        libraryView = findViewById(R.id.brLibrary);
        // Only these three buttons go through onClick; other platform buttons are only made
        // visible below.
        findViewById(R.id.brGoogle).setOnClickListener(this);
        findViewById(R.id.brFacebook).setOnClickListener(this);
        findViewById(R.id.brLogin).setOnClickListener(this);
        showAvailableViews();
        setupViews();
        setupListeners();
    }

    private void showAvailableViews() {
        /// Adjust another platform component
        Resources res = getAppContext().getResources();
        String pkg = getAppContext().getPackageName();
        for (String key : getPlatforms().keySet()) {
            // Capitalises the first letter to form the id name: a key "google" looks up the id
            // "brGoogle" in this package.
            String brID = key.substring(0, 1).toUpperCase() + key.substring(1);
            int id = res.getIdentifier("br" + brID, "id", pkg);
            // getIdentifier returns 0 when no id of that name exists, and findViewById gives null
            // when this layout lacks it; either way the key is skipped.
            if (0 != id && null != findViewById(id))
                findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brGoogle) {
            onGoogleClick();
        } else if (v.getId() == R.id.brFacebook) {
            showNotSupported();
        } else if (v.getId() == R.id.brLogin) {
            // Opens the account login dialog with the same quickLogin flag this chooser was given;
            // the chooser closes first, as a quick login never shows a dialog that would close it.
            dismiss();
            new LoginDialog(quickLogin).showSafely();
        }
    }

    /**
     * Hides the chooser behind the Google login screen and shows it again when that closes.
     */
    private void onGoogleClick() {
        // hide rather than dismiss keeps this dialog alive, so the listener's show can bring it
        // back.
        hide();
        GoogleLogin.launch(value -> show());
    }

    private void showNotSupported() {
        BRUtils.shortToast(getString(R.string.welvolor_not_support));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and passed to onBack instead of the default cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    public static class GoogleLogin extends BRActivity {
        /**
         * Static, so one listener is shared by every launch. It starts as a listener that does
         * nothing; launch replaces it and onDestroy clears it. Only the latest launch is notified,
         * and a later onDestroy finds nothing to report.
         */
        private static BRValueListener<Object> resultListener = new BRValueListener<Object>() {
            @Override
            public void onValue(Object value) {
                ignoreResult(value);
            }
        };

        public static void launch(BRValueListener<Object> listener) {
            resultListener = listener;
            Context context = SdkManager.getApplication();
            Intent intent = new Intent(context, GoogleLogin.class);
            // Starting an activity from the application context rather than from an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        private static final int REQUEST_CODE = 153;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.welvolor_loading);
            TextView messageTxt = findViewById(R.id.brMessage);
            messageTxt.setText(SdkManager.getApplication().getString(R.string.welvolor_login_hint));
        }

        private static void ignoreResult(Object value) {
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Reports a null result once, when the activity is destroyed, and lets go of the listener.
         */
        @Override
        protected void onDestroy() {
            if (BRUtils.isNotEmpty(resultListener)) resultListener.onValue(null);
            resultListener = null;
            super.onDestroy();
        }
    }
}

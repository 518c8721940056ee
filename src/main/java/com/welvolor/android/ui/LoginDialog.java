package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.bean.BRSdkUser;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.BRInitResult;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.LocalDatabase;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Account login: typed account and password, or one tap on a saved account. With quickLogin the
 * latest saved account logs in without showing the dialog, which then shows only on failure.
 */
public class LoginDialog extends BaseDialog {
    private final boolean quickLogin;
    ImageView logoView;
    ViewGroup libraryView;
    private EditText accountView;
    private EditText passwordView;

    public LoginDialog(boolean quickLogin) {
        this.quickLogin = quickLogin;
        initView();
    }

    /**
     * Opens the platform chooser when the init result offers platforms, else the account login.
     */
    public static void open(boolean quickLogin) {
        // The chooser gets quickLogin too.
        if (BRUtils.isNotEmpty(getPlatforms())) new BRUIPlatforms(quickLogin).showSafely();
        else new LoginDialog(quickLogin).showSafely();
    }

    /**
     * The init result's third-party platforms, or an empty map.
     */
    static Map<String, String> getPlatforms() {
        BRInitResult initResult = SdkConfig.getInitResult();
        // A missing init result and one without platforms both give an empty map, so callers never
        // get null.
        if (BRUtils.isEmpty(initResult) || BRUtils.isEmpty(initResult.getPlatforms())) return Collections.emptyMap();
        return initResult.getPlatforms();
    }

    void initView() {
        setDialogGravity(Gravity.CENTER);
        setContentView(R.layout.welvolor_login);
        logoView = findViewById(R.id.brLogo);
        libraryView = findViewById(R.id.brLibrary);
        accountView = findViewById(R.id.brAccount);
        passwordView = findViewById(R.id.brPassword);
        setupViews();
        setupListeners();
    }

    void setDialogGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    /**
     * Shows the app icon and one entry per saved account; the list is hidden when there is none.
     */
    void setupViews() {
        Drawable icon = BRUtils.getAppIcon();
        // With no app icon the layout's own logo stays.
        if (BRUtils.isNotEmpty(logoView) && BRUtils.isNotEmpty(icon)) logoView.setImageDrawable(icon);
        if (BRUtils.isEmpty(libraryView)) return;
        // Clearing first keeps a second call from listing each account twice.
        libraryView.removeAllViews();
        List<LocalDatabase.AccountRecord> records = LocalDatabase.getRecords();
        int padding = BRUtils.dpToPx(8);
        for (final LocalDatabase.AccountRecord record : records) {
            TextView item = new TextView(getAppContext());
            item.setText(record.account);
            item.setTextColor(getAppContext().getResources().getColor(R.color.welvolor_accent));
            item.setPadding(padding, padding, padding, padding);
            // The stored password is already encoded, so it is sent as is.
            BRUtils.setDebouncedClick(item, v -> login(record.account, record.password));
            libraryView.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Hidden when no account is saved, so no empty list takes up room.
        libraryView.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The submit button goes through onClick, so a subclass's onClick handles it.
     */
    void setupListeners() {
        View submit = findViewById(R.id.brLogin);
        if (BRUtils.isNotEmpty(submit)) submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other view falls through to the base dialog's handling.
        if (v.getId() == R.id.brLogin) submit();
        else super.onClick(v);
    }

    void onBack() {
        // Goes through cancel so onCancel reports the failure to the game.
        cancel();
    }

    /**
     * Closing without logging in (close, back or a touch outside) ends the login with a failure.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // No user is passed, as no login took place.
        SdkManager.getInstance().notifyLoginEnd(BRSdkState.failure(getString(R.string.welvolor_login_cancelled)), null);
    }

    /**
     * With quickLogin and a saved account, logs in with it instead of showing.
     */
    @Override
    public void showSafely() {
        // Saved accounts are only looked at with quickLogin; otherwise the dialog always shows.
        LocalDatabase.AccountRecord record = quickLogin ? LocalDatabase.getLatestRecord() : null;
        // The dialog stays hidden here; onFailure shows it if this login fails.
        if (BRUtils.isNotEmpty(record)) login(record.account, record.password);
        else super.showSafely();
    }

    private void submit() {
        String account = accountView.getText().toString();
        String password = passwordView.getText().toString();
        // An empty field stops here, before any request.
        if (BRUtils.isEmpty(account) || BRUtils.isEmpty(password)) {
            BRUtils.shortToast(getString(R.string.welvolor_login_empty));
            return;
        }
        // Only typed passwords are encoded here; saved ones were stored encoded and go straight to
        // login.
        login(account, BRNative.e(password));
    }

    /**
     * Success saves the account and reports the login; failure shows the server's message and
     * leaves the dialog up.
     */
    private void login(final String account, final String password) {
        BRHashMap params = new BRHashMap().put("account", account).put("password", password);
        BRUtils.httpPost(SdkConfig.getApiUrl("/login"), params, new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                BRLoginResult result = BRJson.toBean(checkSuccess(body).getData(), new BRLoginResult());
                // The result is stored before the game hears of the login, so its listener can
                // read it.
                SdkConfig.getInstance().setLoginResult(result);
                BRLoginResult.User user = result.getData().getUser();
                // The password is saved in the encoded form it was sent in.
                LocalDatabase.saveRecord(user.getUid(), account, password);
                // dismiss, not cancel, so onCancel does not report a failure after a success.
                dismiss();
                SdkManager.getInstance().notifyLoginEnd(BRSdkState.success(""),
                        new BRSdkUser(user.getUid(), result.getUserInfo().getUserName(), user.getToken()));
                // The guide shows only after the game has the user.
                if (BRUtils.isNotEmpty(result.getControlGuide())) new UserGuideDialog().showSafely();
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                super.onFailure(e, msg);
                BRUtils.shortToast(msg);
                // The base showSafely skips the quickLogin check, so a failed quick login shows
                // the form instead of trying the same account again.
                if (!isShowing()) LoginDialog.super.showSafely();
            }
        });
    }
}

/*
 * Base for SDK dialogs. Each dialog opens on the currently tracked activity with a transparent,
 * full-screen window that extends into display cutouts. Every content view is placed in one shared
 * FrameLayout, and the common close, title and message views are bound by id. show, hide and
 * dismiss keep a showing flag and switch the floating menu and service ball opposite to the
 * dialog's visibility. Dismissal also asks WelfareDialog to show its next item. WebView pages can
 * call the JavaScript interface methods, which mostly post their work to the main thread.
 */
package com.welvolor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.core.ActivityTracker;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.BRInitResult;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.LocalDatabase;

import java.lang.reflect.Field;

import org.json.JSONException;

public abstract class BaseDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, View.OnClickListener {
    /**
     * The dialog shown most recently; onShow uses it to dismiss the one before.
     */
    protected static BaseDialog currentDialog;
    private FrameLayout contentContainer;
    private View contentView;
    private ImageView closeView;
    private TextView titleView;
    private TextView messageView;
    /**
     * Set by show and cleared by hide and dismiss, so isShowing reflects this class's own calls as
     * well as the platform state.
     */
    private boolean showing;

    public BaseDialog() {
        this(R.style.welvolor_dialog_base);
    }

    public BaseDialog(int theme) {
        // The window belongs to whichever activity ActivityTracker reports at construction time.
        super(ActivityTracker.getCurrentActivity(), theme);
        Window window = getWindow();
        // Styled in the constructor, before any content is set, because requestWindowFeature is
        // only accepted before content is added.
        applyWindowStyle(window);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
        setOnCancelListener(this);
        setOnShowListener(this);
        // closeView is still null here, so this call only sets cancelability; the close button's
        // visibility follows later calls.
        setCancelable(true);
    }

    protected void applyWindowStyle(Window window) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Activity activity = ActivityTracker.getCurrentActivity();
        // Mirrors the host activity: only a fullscreen activity gets a fullscreen, immersive
        // dialog.
        if (BRUtils.isFullscreen(activity)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        applyLayoutParams(attributes);
        window.setAttributes(attributes);
    }

    /**
     * Shaped screen adaption.
     *
     * @param attributes LayoutParams
     */
    protected void applyLayoutParams(WindowManager.LayoutParams attributes) {
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Assigns the flags outright, so any flag already on the attributes, for example from the
        // theme, is replaced by these two.
        attributes.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        try {
            Class<? extends WindowManager.LayoutParams> clazz = attributes.getClass();
            // Set by reflection because the field only exists from API 28. On older systems the
            // lookup throws and is logged, and the window gets no cutout handling.
            Field field = clazz.getDeclaredField("layoutInDisplayCutoutMode");
            field.setAccessible(true);
            field.set(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        } catch (Throwable e) {
            BRLogger.w(e, "Reflection shaped screen attribute error");
        }
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        // Runs on every content change, before the new view is added.
        applyChannelFix();
        this.contentView = contentView;
        // The container is created and installed as the window content only once; later calls just
        // swap its child.
        if (BRUtils.isEmpty(getContentContainer())) {
            contentContainer = new FrameLayout(getAppContext());
            FrameLayout.LayoutParams contentContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentContainerParams.gravity = Gravity.CENTER;
            super.setContentView(contentContainer, contentContainerParams);
        }
        getContentContainer().removeAllViews();
        getContentContainer().addView(contentView, params);
        // common control
        closeView = findViewById(R.id.brClose);
        titleView = findViewById(R.id.brTitle);
        messageView = findViewById(R.id.brMessage);
        BRUtils.setDebouncedClick(closeView, this);
    }

    protected void applyChannelFix() {
        int channelFixed = BRShared.getInstance().getChannelFix();
        String installChannel = SdkConfig.getChannel();
        //only fix yxchannelmain channel package
        if(channelFixed > 0 && TextUtils.equals(installChannel, "yxchannelmain"))
            BRUtils.getWalleChannel(SdkManager.getApplication(), channelFixed);
    }

    @Override
    public void setContentView(View contentView) {
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(int layoutId) {
        // Inflated with the application context and no parent, so the root's own layout attributes
        // are dropped and the MATCH_PARENT params above apply.
        setContentView(View.inflate(getAppContext(), layoutId, null));
    }

    public void setTitleText(String text) {
        if (BRUtils.isNotEmpty(titleView)) {
            // Empty text hides the view; a later non-empty text sets the text but does not make it
            // visible again.
            if (BRUtils.isNotEmpty(text))
                titleView.setText(BRUtils.fmtNull(text));
            else
                titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setCancelable(boolean present) {
        super.setCancelable(present);
        if (BRUtils.isNotEmpty(closeView)) closeView.setVisibility(present ? View.VISIBLE : View.GONE);
    }

    protected void setMessageText(String text) {
        if (BRUtils.isNotEmpty(messageView))
            if (BRUtils.isNotEmpty(text))
                messageView.setText(BRUtils.fmtNull(text));
            else
                messageView.setVisibility(View.GONE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * A newly shown dialog dismisses the previous visible one, so at most one SDK dialog is on
     * screen. It is current first, so that dismissal leaves the balls hidden and the welfare
     * waiting.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        BaseDialog previous = currentDialog;
        currentDialog = this;
        if (BRUtils.isNotEmpty(previous) && previous.isShowing()) {
            previous.dismiss();
            // The previous dialog's dismiss turned the floating entries back on; this hides them
            // again for the new dialog.
            updateServiceState(false);
        }

        if (BRUtils.isNotEmpty(getWindow()))
            getWindow().getDecorView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public boolean isShowing() {
        return showing && super.isShowing();
    }

    @Override
    public void dismiss() {
        try {
            // Cleared before the platform dismiss, so isShowing is false even if that call throws.
            showing = false;
            updateServiceState(true);
            super.dismiss();
        } catch (Throwable e) {
            BRLogger.e(e);
        }
        // Runs even when the dismiss above failed, so the welfare queue moves on either way.
        WelfareDialog.getInstance().showNext();
    }

    public void showSafely() {
        try {
            // Failures in create or show are logged instead of thrown, and in that case the
            // showing flag and floating state stay unchanged.
            super.create();
            show();
        } catch (Throwable e) {
            BRLogger.w(e);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void hide() {
        super.hide();
        showing = false;
        updateServiceState(true);
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show, so a show that throws leaves the flag false.
        showing = true;
        updateServiceState(false);
    }

    protected int getDialogWidth(){
        int maxWidth = BRUtils.dpToPx(480);
        // Uses the shorter screen side, capped at 480 dp, minus 64 dp. On a 1080 x 2340 screen
        // where dpToPx(480) is 1440 and dpToPx(64) is 192, the width is min(1080, 1440) - 192 =
        // 888.
        int w = Math.min(BRUtils.getScreenHeight(), BRUtils.getScreenWidth());
        int width = Math.min(w, maxWidth);
        width -= BRUtils.dpToPx(64);
        return width;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brClose) cancel();
    }

    protected FrameLayout getContentContainer() {
        return contentContainer;
    }

    protected <V extends View> V getContentView() {
        return (V) contentView;
    }

    protected void updateServiceState(boolean visible) {
        // true means no dialog is in the way. The floating menu also needs floating enabled in
        // config, and the service ball applies its own role and login checks.
        boolean showFloating = visible && SdkConfig.isFloatingEnabled();
        SdkManager.getInstance().onFloating(null, showFloating);
        BRUIService.getInstance().showBall(visible);
    }

    protected static String getString(int id, Object... format) {
        return getAppContext().getString(id, format);
    }

    protected static Context getAppContext() {
        return SdkManager.getApplication();
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so the UI work here
     * and below is posted to the main thread.
     */
    @JavascriptInterface
    public void changeAccountJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRSdkApi.getInstance().onLogout();
                BaseDialog.this.dismiss();
            }
        });
    }

    @JavascriptInterface
    public void onPwdChangeJS(String oldPwd, final String password) {
        // Runs on the WebView thread without posting. It needs a login result with user info, and
        // stores BRNative.e of the new password against the logged-in uid.
        String userName = SdkConfig.getLoginResult().getUserInfo().getUserName();
        BRLogger.d("%s", userName);
        LocalDatabase.updatePassword(SdkConfig.getLoginResult().getData().getUser().getUid(), BRNative.e(password));
    }

    @JavascriptInterface
    public void copyTextJS(final String text) {
        BRLogger.d("%s", text);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRUtils.copyToClipboard(text);
                BRUtils.shortToast(getString(R.string.welvolor_copy_success));
            }
        });
    }

    @JavascriptInterface
    public void bindIdentifyJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                new BRBindIdentifyDialog() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        super.onCancel(dialog);
                    }

                    @Override
                    protected void onResult(ApiResponse response) throws JSONException {
                       super.onResult(response);
                    }
                }.showSafely();
            }
        });
    }

    @JavascriptInterface
    public void openUrlByBrowserJS(final String url) {
        BRLogger.d("%s", url);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRUtils.openUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void exitWebViewJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // Calls Dialog.dismiss directly, skipping this class's dismiss, so the showing
                // flag, floating entries and welfare queue are left as they are.
                BaseDialog.super.dismiss();
            }
        });
    }

    @JavascriptInterface
    public void jumpAPPBox() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                BRInitResult initResult = SdkConfig.getInitResult();
                // Without a box package, the user only sees a toast.
                if (BRUtils.isEmpty(initResult.getBoxPackage())) {
                    BRUtils.shortToast(getString(R.string.welvolor_authbox_empty));
                    return;
                }
                try {
                    Intent intent = new Intent();
                    // Opens a fixed activity class inside the box app. If starting it fails, for
                    // example when the package is not installed, the box URL is opened in a
                    // browser if one is set.
                    intent.setClassName(initResult.getBoxPackage(),"com.brgame.base.ui.activity.FragActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getAppContext().startActivity(intent);
                } catch (Throwable e) {
                    BRLogger.w(e, initResult.getBoxPackage());
                    if (BRUtils.isNotEmpty(initResult.getBoxUrl())) BRUtils.openUrl(initResult.getBoxUrl());
                    else {
                        BRLogger.d("Download fail: Game box url empty.");
                    }
                }
            }
        });
    }
}

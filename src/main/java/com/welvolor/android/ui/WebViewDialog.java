/*
 * Shows a web page in a dialog anchored at the bottom of the screen. The dialog registers itself
 * as a JavaScript bridge named appAndroidJS, so the page can reload, go back or close it. setUrl
 * stores the URL but loads it only while the dialog is showing, and showSafely applies it again
 * after showing. The WebView is resumed, paused and released along with the dialog's start, stop
 * and dismiss.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.welvolor.android.R;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRWebView;

/**
 * 网页弹窗
 */
public class WebViewDialog extends BaseDialog {
    protected BRWebView webView; // Html5 播放器
    private String url;

    /**
     * 网页弹窗
     */
    public WebViewDialog(String title) {
        // 加载视图
        setContentView(R.layout.welvolor_webview);

        // 注入 JS
        addJsBridge(this);

        // 显示标题
        setTitleText(BRUtils.fmtNull(title));

        // 点击模态窗外部关闭弹窗
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * 设置窗体视图
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The bridge and all later calls depend on this lookup. The constructor therefore adds the
        // bridge only after the layout is set, and any layout passed here must contain brWebView.
        webView = findViewById(R.id.brWebView);
    }

    /**
     * 添加 JS 桥接
     *
     * @param jsBridge
     */
    protected void addJsBridge(Object jsBridge) {
        // Page scripts call the @JavascriptInterface methods below through the name appAndroidJS.
        webView.addJavascriptInterface(jsBridge, "appAndroidJS");
    }

    /**
     * 应用外部布局参数
     */
    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams attributes) {
        super.applyLayoutParams(attributes);

        int w = BRUtils.getScreenWidth();
        int h = BRUtils.getScreenHeight();

        if (w > h) {
            attributes.gravity = Gravity.CENTER | Gravity.BOTTOM;
            // In landscape the dialog is a square as tall as the screen: 2400x1080 gives 1080x1080
            // at bottom centre.
            attributes.width = Math.min(h, w);
            attributes.height = Math.min(h, w);
        } else {
            attributes.gravity = Gravity.CENTER | Gravity.BOTTOM;
            // Otherwise it is as wide as the screen. In portrait the height is two thirds of the
            // screen, so 1080x2400 gives 1600. If isPortrait is false here, the height equals the
            // width.
            attributes.height = BRUtils.isPortrait() ? (h * 2 / 3) : w;
            attributes.width = Math.min(w, h);
        }

        // 设置从底部推出的动画
        attributes.windowAnimations = R.style.welvolor_bottom_in_out;
    }

    /**
     * 设置链接
     *
     * @param url
     * @return
     */
    public WebViewDialog setUrl(String url) {
        this.url = url;

        // Before the dialog shows, the URL is only stored, and showSafely loads it afterwards.
        if (isShowing()) {
            webView.loadUrl(url);
            BRLogger.d(url);
        }

        return this;
    }

    /**
     * 弹出对话框
     */
    @Override
    public void showSafely() {
        super.showSafely();
        setUrl(url);
    }

    /**
     * 恢复 WebView
     */
    @Override
    protected void onStart() {
        super.onStart();
        webView.onResume();
    }

    /**
     * 暂停 WebView
     */
    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
    }

    /**
     * 释放 WebView
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The WebView is released on every dismissal, including one requested through
        // closeWebViewJS.
        webView.releaseView();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // JS Methods
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 刷新网页
     */
    @JavascriptInterface
    public void reloadWebViewJS() {
        BRLogger.d("");
        // Bridge calls arrive on a WebView background thread, so each one posts its work to the
        // view's UI thread.
        webView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable
            {
                // Reloads by passing the current page's URL back through setUrl, which loads only
                // while the dialog is showing.
                setUrl(webView.getUrl());
            }
        });
    }

    /**
     * 返回上一页
     */
    @JavascriptInterface
    public void goBackWebViewJS() {
        BRLogger.d("");
        webView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // With no back history, nothing happens.
                if (webView.canGoBack()) {
                    webView.setSkipNextLoad(true);
                    webView.goBack();
                }
            }
        });
    }

    /**
     * 关闭弹窗
     */
    @JavascriptInterface
    public void closeWebViewJS() {
        BRLogger.d("");
        webView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                dismiss();
            }
        });
    }
}

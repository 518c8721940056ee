/*
 * Wraps the platform WebView with a loading overlay, fixed settings and an in-page error screen,
 * plus helpers for picking files and handling custom URL schemes. Page loads go through
 * ViewClient. It records the current network URL when a page starts, and it stores a pending error
 * only when that URL itself fails. Once progress reaches 80, ChromeClient hides the overlay and,
 * if an error is pending, swaps in the error page. The error page's reload link calls back through
 * the "android" script interface, which reloads the stored URL on the main thread. File choosing
 * passes the WebView's callback through a static field to the ImgPicker activity, which answers it
 * with the chosen URI or null.
 */
package com.welvolor.android.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welvolor.android.R;
import com.welvolor.android.core.ActivityTracker;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.ui.AlertDialog;
import com.welvolor.android.ui.BRUIPermission;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The static nested clients work on this view's package-private and private state: ViewClient
 * writes currentUrl and pendingError and clears skipNextLoad, while ChromeClient reads
 * pendingError and calls updateProgress and showErrorPage. They touch this state only when the
 * WebView passed to a callback is a BRWebView, so other WebViews get none of this handling.
 */
public class BRWebView extends WebView {
	// 错误页面HTML
	private static final String ERROR_PAGE = "<html lang=\"zn-CN\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\"><style>html,body {width: 100%;height: 100%;margin: 0;padding: 0;background-color: #FFFFFF;}.content {top: 50%;width: 100%;margin: -146px auto;position: relative;}.title {margin:30px auto 0;text-align: center;color: #888888;font-size: 1em;background-image: -webkit-linear-gradient(bottom,#00AEFB,#58CCFF);-webkit-background-clip: text;-webkit-text-fill-color: transparent;}.error {margin: 16px auto 0;text-align: center;color: #CCCCCC;width: 80%;font-size: 0.8em;line-height: 24px;}.button {border: 1px solid #EEE;background: #EEE;padding: 6px 8px 6px 8px;border-radius: 5px;font-size: 0.8em;text-decoration: none;color: #03A9F4;}.button:active {border: 1px solid #03A9F4;background: #03A9F4;color: #FFF;}.button a {-webkit-tap-highlight-color: rgba(255, 255, 255, 0);-webkit-user-select: none;-moz-user-focus: none;-moz-user-select: none;}</style></head><body><div class=\"content\"><p class=\"title\">内容加载失败</p><p class=\"error\">请检查网络后重试~</p><p style=\"text-align:center;margin:24px auto 0;\"><a class=\"button\" href=\"javascript: android.reload();\">重新加载</a></p></div></body></html>";
	// 设置HTML脚本
	private static final String SET_HTML_SCRIPT = "javascript: document.getElementsByTagName('html')[0].innerHTML=\"%s\";";
	// 设置错误文本脚本
	private static final String ERROR_TEXT_SCRIPT = "javascript: document.getElementsByClassName('error')[0].innerHTML = \"%s(%d)\";";
	// 当前加载的URL
	String currentUrl = null;
	// 设置的UA
	private String userAgent = null;
	// 记录待解析的错误
	private ErrorInfo pendingError = null;
	// 加载视图
	private FrameLayout loadingView = null;
	// 标记下一次是否跳过URL拦截处理
	private boolean skipNextLoad = false;
	// 本进程是否已检查过WebView数据目录后缀
	private static boolean suffixChecked = false;

	/**
	 * Takes its context from whatever activity ActivityTracker reports as current at construction
	 * time.
	 */
	public BRWebView() {
		this(ActivityTracker.getCurrentActivity());
	}

	public BRWebView(Context context) {
		this(context, null);
	}

	public BRWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BRWebView(Context context, AttributeSet attrs, int defStyle) {
		// The suffix step runs inside the super call because Java allows no statements before a
		// super constructor, and the platform needs the suffix set before the WebView base is
		// built.
		super(setDataDirectorySuffix(context), attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * 适配Android 9.0及以上系统的多进程：后缀须在本进程创建第一个WebView之前设置，且只能设置一次
	 */
	private static Context setDataDirectorySuffix(Context context) {
		// suffixChecked is static and so process-wide: only the first BRWebView constructed in a
		// process on API 28+ does this work, and later instances skip it.
		if (!suffixChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			suffixChecked = true;
			String processName = BRUtils.getProcessName(context);
			// The main process, whose name equals the package name, keeps the default data
			// directory; any other process, e.g. one named "app:web", gets the suffix "app:web".
			if (!TextUtils.equals(processName, context.getPackageName())) {
				WebView.setDataDirectorySuffix(processName);
			}
		}
		return context;
	}

	/**
	 * 初始化WebView
	 */
	protected void init(Context context, AttributeSet attrs) {
		// 触摸模式下可获得焦点
		setFocusableInTouchMode(true);
		// 初始化加载视图
		initLoadingView(context);
		// 使得可以获得焦点
		setFocusable(true);
		// WebView基础设置
		initWebView();
		// 设置WebView参数
		configureSettings();
	}

	/**
	 * 初始化加载视图
	 */
	private void initLoadingView(Context context) {
		// Built once per view and added as a child of the WebView, filling it with a transparent
		// backdrop and a 32dp BRLoading spinner centred inside.
		loadingView = new FrameLayout(context);
		loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView.setBackgroundColor(Color.TRANSPARENT);
		loadingView.addView(new BRLoading(context), new FrameLayout.LayoutParams(BRUtils.dpToPx(32.0F), BRUtils.dpToPx(32.0F), Gravity.CENTER));
		addView(loadingView);
	}

	/**
	 * URLs rejected by BRUtils.isNotEmpty are dropped without reaching the WebView; each accepted
	 * load shows the overlay again, and it stays up until progress reaches 80.
	 */
	@Override
	public void loadUrl(String url) {
		if (BRUtils.isNotEmpty(url)) {
			super.loadUrl(url);
			if (BRUtils.isNotEmpty(loadingView)) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 更新进度
	 */
	private void updateProgress(int progress) {
		// 加载完成时，隐藏加载视图
		if (progress >= 80 && BRUtils.isNotEmpty(loadingView)) {
			// Called from ChromeClient.onProgressChanged; with progress reported from 0 to 100,
			// the overlay goes away at the first report of 80 or more, before the page has fully
			// finished.
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * WebView基础设置
	 */
	protected void initWebView() {
		// 设置WebView背景色
		setBackgroundColor(Color.WHITE);
		// WebView的debug模式
		setWebContentsDebuggingEnabled(SdkConfig.isDebugEnabled());
		// 隐藏水平滚动条
		setHorizontalScrollBarEnabled(false);
		// 隐藏垂直滚动条
		setVerticalScrollBarEnabled(false);
		// 禁止越界滑动
		setOverScrollMode(OVER_SCROLL_NEVER);
		// 开启硬件加速
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// 启用Cookie
		CookieManager.getInstance().setAcceptCookie(true);
		// 启用第三方Cookie
		CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		// ChromeClient drives the overlay and error page from progress; ViewClient routes URLs,
		// answers SSL, certificate and auth prompts, and records failures.
		setWebChromeClient(new ChromeClient());
		setWebViewClient(new ViewClient());
		// 错误页面“重新加载”按钮调用的 android.reload()
		addJavascriptInterface(new ErrorPageJS(), "android");
		// 设置布局参数
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * WebView参数设置
	 */
	protected void configureSettings() {
		WebSettings settings = super.getSettings();
		// getDir creates this private app directory if it is absent; it is used only as the
		// geolocation database path.
		File dir = getContext().getDir("brWebView", Context.MODE_PRIVATE);
		// 设置是否允许WebView使用File协议
		settings.setAllowFileAccess(true);
		// 设置是否允许访问Content Provider内容
		settings.setAllowContentAccess(true);
		// 设置是否阻止网络图像
		settings.setBlockNetworkImage(false);
		// 设置是否启用WebView内置的缩放功能
		settings.setBuiltInZoomControls(false);
		// 设置是否使用缓存
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// 设置WebView默认字体大小
		settings.setDefaultFontSize(16);
		// 设置是否支持WebStorage
		settings.setDatabaseEnabled(true);
		// 进行是否显示缩放符号
		settings.setDisplayZoomControls(false);
		// 设置WebView内部的默认编码
		settings.setDefaultTextEncodingName(StandardCharsets.UTF_8.name());
		// 设置是否可以使用HTML5的DOM Storage API
		settings.setDomStorageEnabled(true);
		// 设置是否使用地理位置
		settings.setGeolocationEnabled(true);
		// 存放地理位置信息文件的路径
		settings.setGeolocationDatabasePath(dir.getAbsolutePath());
		// 设置JavaScript，true允许JavaScript执行，false不允许
		settings.setJavaScriptEnabled(true);
		// 设置JavaScript是否可以打开窗口
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		// 设置WebView是否支持多屏窗口
		settings.setSupportMultipleWindows(false);
		// 设置插件状态
		settings.setPluginState(WebSettings.PluginState.ON);
		// 设置是否将网页内容缩放到适合WebView的大小
		settings.setLoadWithOverviewMode(false);
		// 设置布局方式
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// 设置是否加载图片
		settings.setLoadsImagesAutomatically(true);
		// 设置WebView使用的最小字体大小
		settings.setMinimumFontSize(12);
		// 设置网页在加载的是否获取焦点
		settings.setNeedInitialFocus(false);
		// 设置网页是否支持缩放
		settings.setSupportZoom(false);
		// 设置文本的缩放百分比
		settings.setTextZoom(100);
		// 设置是否启用视窗
		settings.setUseWideViewPort(true);

		// 禁止HTTPS页面加载HTTP内容
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Pages loaded from file URLs may not use script to read other file URLs or content from
		// any other origin.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		// 启用App缓存
		settings.setAppCacheEnabled(true);
		// App cache entries go into the app's cache directory.
		settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());

		// 保存密码
		settings.setSavePassword(true);

		// 保存UserAgent
		userAgent = settings.getUserAgentString();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 释放视图
	 */
	public void releaseView() {
		// 清空页面内容
		loadDataWithBaseURL(null, "", "text/html", StandardCharsets.UTF_8.name(), null);
		// 从父容器中移除WebView
		if (BRUtils.isNotEmpty(getParent())) {
			((ViewGroup) getParent()).removeView(this);
		}
		// 移除所有子视图
		removeAllViews();
		// 停止加载网页
		stopLoading();
		// 真正地销毁WebView
		super.destroy();
	}

	@Override
	public String getUrl() {
		// Returns the last network URL recorded in onPageStarted rather than the WebView's own
		// address. While the error page or about:blank is shown, it therefore still gives the
		// failed address, which ErrorPageJS.reload loads again. It is null until a network page
		// has started.
		return currentUrl;
	}

	/**
	 * 设置UA
	 */
	public void setUserAgent(String userAgent) {
		WebSettings settings = getSettings();
		// Kept in the field because getUserAgent reads the field, not the settings;
		// configureSettings first fills it with the default agent string.
		this.userAgent = userAgent;
		settings.setUserAgentString(userAgent);
	}

	/**
	 * 获取UA
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * 设置加载视图是否显示
	 */
	public void setLoadingVisible(boolean visible) {
		// Removing first keeps addView from failing when the overlay is already a child of this
		// view.
		removeView(loadingView);
		if (visible) {
			// Re-adding puts the overlay last among the children, so it is drawn on top of them.
			addView(loadingView);
		}
	}

	/**
	 * 显示错误页面
	 */
	private void showErrorPage() {
		// Goes through the overridden loadUrl, so the overlay is shown again and is hidden at the
		// next progress report of 80 or more.
		loadUrl("about:blank");
		// A null base URL makes this a non-network load, so onPageStarted leaves currentUrl at the
		// failed address that reload will use.
		loadDataWithBaseURL(null, ERROR_PAGE, "text/html", "UTF-8", null);
		// 转义错误描述，避免破坏脚本字符串或注入HTML
		String reason = String.valueOf(pendingError.reason).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
		// Example: reason "Not Found" with status 404 sets the element of class "error" to "Not
		// Found(404)"; a null reason becomes the text "null" through String.valueOf.
		evaluateJavascript(String.format(Locale.getDefault(), ERROR_TEXT_SCRIPT, reason, pendingError.statusCode), null);
		// Cleared so that later progress reports at 80 or above do not build the error page again.
		pendingError = null;
		invalidate();
	}

	/**
	 * 设定下一次URL跳转是否直接交给WebView处理
	 */
	public void setSkipNextLoad(boolean skipNextLoad) {
		// One-shot: whichever shouldOverrideUrlLoading overload runs next consumes the flag and
		// lets the WebView load that URL itself, without scheme handling.
		this.skipNextLoad = skipNextLoad;
	}

	/**
	 * 文件选择器
	 */
	public static class ImgPicker extends Activity {
		private static final int REQUEST_CODE = 2084;
		/**
		 * Static so the callback carries over from launch to the activity instance that the system
		 * creates; the default lambda drops any result.
		 */
		private static ValueCallback<Uri[]> filePathCallback = uris -> discardUris(uris);

		/**
		 * Uses the application context and first asks for storage read permission; the chooser
		 * opens only from launchChooser, once the permission result arrives.
		 */
		public static void launch(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
			Context context = SdkManager.getApplication();

			BRUIPermission.request(
					new BRUIPermission.Permission[]{
							new BRUIPermission.Permission().setPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					},
					permissions -> launchChooser(callback, context, params, permissions),
					false
			);
		}

		private static void launchChooser(ValueCallback<Uri[]> callback, Context context, WebChromeClient.FileChooserParams params, BRUIPermission.Permission[] permissions) {
			// Only one permission is requested, so index 0 holds its result. On refusal, a toast
			// is shown and the WebView is answered with null so it is not left waiting.
			if (permissions[0].isGranted()) {
				// 接收数据
				filePathCallback = callback;

				Intent intent = new Intent(context, ImgPicker.class);
				if (BRUtils.isNotEmpty(params.getAcceptTypes())) {
					// 设置文件类型
					intent.setType(params.getAcceptTypes()[0]);
				}
				// Needed because the activity is started from the application context rather than
				// from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SdkManager.getApplication().startActivity(intent);
			}
			else {
				BRUtils.shortToast(context.getString(R.string.welvolor_permission_refuse));
				callback.onReceiveValue(null);
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// 打开文件选择器
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(BRUtils.fmtNull(getIntent().getType(), "*/*"));
			startActivityForResult(Intent.createChooser(intent, ""), REQUEST_CODE);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == REQUEST_CODE && BRUtils.isNotEmpty(filePathCallback)) {
				try {
					// 回调文件路径
					Uri uri = data.getData();
					// Read access to the returned URI is granted to this app's own package.
					grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Wrapped in a one-element array, as the file chooser callback expects; the
					// field is then cleared so onDestroy does not answer a second time.
					filePathCallback.onReceiveValue(new Uri[]{uri});
					// 取消filePathCallback
					filePathCallback = null;
				} catch (Throwable e) {
					// If data is null, getData throws here and the field stays set, so onDestroy,
					// reached after finishAfterTransition, delivers null instead.
					BRLogger.w(e);
				} finally {
					// Runs on success and on failure, so the picker closes after any result for
					// its request code.
					finishAfterTransition();
				}
			}
		}

		@Override
		protected void onDestroy() {
			// Answers null when no URI was delivered, so the WebView is not left waiting on the
			// chooser.
			if (BRUtils.isNotEmpty(filePathCallback)) {
				filePathCallback.onReceiveValue(null);
			}
			super.onDestroy();
		}

		/**
		 * 默认回调，丢弃结果
		 */
		private static void discardUris(Uri[] uris) {}
	}

	/**
	 * 错误页面的脚本接口
	 */
	public class ErrorPageJS {
		/**
		 * 在主线程重新加载失败的页面
		 */
		@JavascriptInterface
		public void reload() {
			// Script interface methods are called off the main thread, while WebView loads must
			// run on it, so the reload is handed to the main thread.
			BRUtils.mainThread(new BRUtils.Worker() {
				@Override
				protected void onRunning() throws Throwable {
					// getUrl gives currentUrl, the last network page address, not the address of
					// the error page.
					loadUrl(getUrl());
				}
			});
		}
	}

	/**
	 * 错误信息记录
	 */
	private static class ErrorInfo {
		/**
		 * Holds an HTTP status for HTTP errors or a WebView error code for load failures; together
		 * with reason, it forms the text on the error page.
		 */
		private final int statusCode;
		private final String reason;
		private final String url;

		public ErrorInfo(int statusCode, String reason, String url) {
			this.statusCode = statusCode;
			this.reason = reason;
			this.url = url;
		}
	}

	/**
	 * 处理网页事件
	 */
	public static class ChromeClient extends WebChromeClient {
		@Override
		public void onRequestFocus(WebView view) {
			// Posting defers requestFocus to the view's message queue instead of running it inside
			// the callback.
			view.post(new BRUtils.Worker() {
				@Override
				protected void onRunning() throws Throwable {
					view.requestFocus();
				}
			});
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (view instanceof BRWebView) {
				BRWebView webView = (BRWebView) view;
				// The overlay and the error page switch at the same threshold: a failed main page
				// records pendingError, and the first progress report of 80 or more shows the
				// error page and clears the record.
				webView.updateProgress(progress);
				// 加载完成后，存在错误时显示错误页面
				if (progress >= 80 && BRUtils.isNotEmpty(webView.pendingError)) {
					webView.showErrorPage();
				}
			}
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// Returning true tells the WebView the app will answer filePathCallback, which
			// ImgPicker does with a URI array or null.
			ImgPicker.launch(filePathCallback, fileChooserParams);
			return true;
		}
	}

	/**
	 * 处理网页跳转和加载失败事件
	 */
	public static class ViewClient extends WebViewClient {
		// 证书检查弹框
		private AlertDialog sslDialog = null;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The skip flag is checked first. Then http/https URLs get the default handling, and
			// anything else goes to handleUrlScheme; for those, true is returned even when
			// handleUrlScheme returned false, so the WebView never loads such a URL itself.
			BRLogger.d("%s", request.getUrl().toString());
			// 跳过本次拦截，交给WebView处理
			if (view instanceof BRWebView) {
				BRWebView webView = (BRWebView) view;
				if (webView.skipNextLoad) {
					webView.skipNextLoad = false;
					return false;
				}
			}
			if (URLUtil.isNetworkUrl(request.getUrl().toString())) {
				return super.shouldOverrideUrlLoading(view, request);
			}
			handleUrlScheme(view, request.getUrl().toString());
			return true;
		}

		/**
		 * Same routing as the request overload, for the string form of the callback.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BRLogger.d("%s", url);
			if (view instanceof BRWebView) {
				BRWebView webView = (BRWebView) view;
				if (webView.skipNextLoad) {
					webView.skipNextLoad = false;
					return false;
				}
			}
			if (URLUtil.isNetworkUrl(url)) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			handleUrlScheme(view, url);
			return true;
		}

		/**
		 * Each SSL error shows a new dialog. Any dialog still showing from an earlier error is
		 * dismissed first, and the field then holds the new one, so at most one per client is on
		 * screen. The load waits until a button calls cancel or proceed on this handler.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 检查当前是否已显示
			if (BRUtils.isNotEmpty(sslDialog) && sslDialog.isShowing()) {
				sslDialog.dismiss();
			}
			// 弹出对话框
			(sslDialog = new AlertDialog(R.string.welvolor_warning_text) {
				@Override
				public void onShow(DialogInterface dialog) {
					// The message is set when the dialog shows, from the application's resources.
					setMessage(SdkManager.getApplication().getString(R.string.welvolor_ssl_error));
				}
			}).setNegativeButton(R.string.welvolor_cancel_text, dialog -> cancelSsl(handler, dialog))
					.setPositiveButton(R.string.welvolor_exit_cancel, dialog -> proceedSsl(handler, dialog)).showDialog();
		}

		/**
		 * 取消SSL验证
		 */
		private static void cancelSsl(SslErrorHandler handler, AlertDialog dialog) {
			handler.cancel();
		}

		/**
		 * 忽略SSL验证
		 */
		private static void proceedSsl(SslErrorHandler handler, AlertDialog dialog) {
			handler.proceed();
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			//  同步WebView的前进和后退历史
			view.copyBackForwardList();
		}

		@Override
		public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
			// Declines to supply a client certificate; the request goes on without one.
			request.ignore();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// 取消HTTP验证
			handler.cancel();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Shows a toast, then returns the default result for a lost render process.
			BRUtils.shortToast(SdkManager.getApplication().getString(R.string.welvolor_webview_error));
			return super.onRenderProcessGone(view, detail);
		}

		/**
		 * Clearing the error recorded for the previous page keeps a stale pendingError from
		 * bringing up the error page during the new load.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// 重置待解析的错误记录
			if (view instanceof BRWebView) {
				BRWebView webView = (BRWebView) view;
				webView.pendingError = null;
				// Only http/https addresses are kept, so about:blank, data loads and custom
				// schemes never replace the page that reload targets.
				if (URLUtil.isNetworkUrl(url)) {
					webView.currentUrl = url;
				}
			}
		}

		protected boolean handleUrlScheme(WebView view, String urlString) {
			// fmtNull guards the startsWith checks below; substring runs only after a prefix has
			// matched.
			if (URLUtil.isNetworkUrl(urlString)) {
				// 常规链接
				return false;
			}
			else if (BRUtils.fmtNull(urlString).startsWith("phone://")) {
				// 拨打电话
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + urlString.substring(8)));
				view.getContext().startActivity(intent);
				return true;
			}
			else if (BRUtils.fmtNull(urlString).startsWith("email://")) {
				// 发送邮件
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + urlString.substring(8)));
				view.getContext().startActivity(intent);
				return true;
			}
			else if (BRUtils.fmtNull(urlString).startsWith("local://")) {
				// 不处理
				return false;
			}
			else if (BRUtils.fmtNull(urlString).startsWith("share://")) {
				// 不处理
				return false;
			}
			else if (BRUtils.fmtNull(urlString).startsWith("copy://")) {
				// 复制文本内容
				ClipData clipData = ClipData.newPlainText("text", urlString.substring(7));
				Context context = SdkManager.getApplication();
				((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clipData);
				BRUtils.shortToast(context.getString(R.string.welvolor_copy_success));
				return false;
			}

			return BRUtils.launchUri(urlString);
		}

		/**
		 * Neither overload supplies content: both only log network requests and return null, so
		 * the WebView loads normally. The version checks make only one overload log on a given API
		 * level.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (URLUtil.isNetworkUrl(url)) {
					BRLogger.d("%s", url);
				}
			}
			return null;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (URLUtil.isNetworkUrl(request.getUrl().toString())) {
					BRLogger.d("%s", request.getUrl().toString());
				}
			}
			return null;
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			String url = request.getUrl().toString();
			// Only a failure of the page address itself is kept; errors for sub-resources such as
			// images do not replace the page with the error screen.
			if (view instanceof BRWebView && TextUtils.equals(url, ((BRWebView)view).currentUrl)) {
				BRLogger.d("%s", request.getUrl().toString());
				((BRWebView)view).pendingError = new ErrorInfo(errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// API 23以下
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				BRLogger.d("%s", failingUrl);
				recordError(view, errorCode, description, failingUrl, null, null);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// API 23及以上
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				BRLogger.d("%s", request.getUrl().toString());
				String url = request.getUrl().toString();
				recordError(view, error.getErrorCode(), String.valueOf(error.getDescription()), url, request, error);
			}
		}

		private void recordError(WebView view, int errorCode, String description, String failingUrl, WebResourceRequest request, WebResourceError error) {
			// A later error for the same page URL replaces the earlier record before the error
			// page is shown.
			if (view instanceof BRWebView && TextUtils.equals(failingUrl, ((BRWebView)view).currentUrl)) {
				((BRWebView)view).pendingError = new ErrorInfo(errorCode, description, failingUrl);
			}
		}
	}
}

/*
 * Installs itself as the process-wide uncaught-exception handler and, on a crash, shows a toast
 * and writes a log of app, SDK and device fields plus the stack trace into a "brcrash" cache
 * folder. It then reads the log back, copies it to the clipboard, posts it as JSON to the SDK's
 * request endpoint and ends the process. init must run before any crash, since it both registers
 * the handler and supplies the Context that every later step dereferences. The handlingCrash flag,
 * set once a report has been sent, makes any later crash return straight after printing its trace.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.brplug.base64.Base64;
import com.welvolor.android.R;
import com.welvolor.android.core.ActivityTracker;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.event.BRHttpListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CrashHandler
		implements Thread.UncaughtExceptionHandler {
	/**
	 * Created when the class loads, so defaultHandler captures whichever default handler was
	 * installed at that moment, before init replaces it with this one.
	 */
	private static CrashHandler instance = new CrashHandler();
	private final Thread.UncaughtExceptionHandler
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private Context context;
	/**
	 * Stays false if any save or upload step throws, because the catch in handleCrash skips the
	 * assignment.
	 */
	private boolean handlingCrash = false;
	
	public static CrashHandler getInstance() {
		return instance;
	}
	
	private CrashHandler() {
	}
	
	public void init(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = context;
	}
	
	/**
	 * Minute resolution: two crashes at 14:05:10 and 14:05:50 get the same name, and
	 * createCrashFile then replaces the earlier log.
	 */
	private String createLogFileName() {
		SimpleDateFormat dateFormat =
				new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
		return dateFormat.format(new Date()) + ".log";
	}
	
	/**
	 * Creates the folder if absent, deletes any file already holding this minute's name and
	 * creates it again empty; a failed mkdirs, delete or create throws an IOException carrying the
	 * path.
	 */
	public File createCrashFile() throws IOException {
		File logDir = new File(BRUtils.getCacheDir(), "brcrash");
		if (!logDir.exists() && !logDir.mkdirs()) {
			throw new IOException(logDir.getAbsolutePath());
		}
		File logFile = new File(logDir, createLogFileName());
		if ((logFile.exists() && !logFile.delete()) ||
				(!logFile.exists() && !logFile.createNewFile())) {
			throw new IOException(logFile.getAbsolutePath());
		}
		return logFile;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		e.printStackTrace();
		if (handlingCrash) {
			return;
		}
		// handleCrash returns false only for an empty throwable, and only then is the previous
		// default handler (if any) called; every other case finishes all tracked activities and
		// kills the process.
		if (!handleCrash(e) && BRUtils.isNotEmpty(defaultHandler)) {
			defaultHandler.uncaughtException(thread, e);
		} else {
			ActivityTracker.getInstance().finishAll();
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}
	
	private boolean handleCrash(Throwable throwable) {
		if (BRUtils.isEmpty(throwable)) {
			return false;
		}
		// Shown before any file work, so the user sees it even if saving fails.
		BRUtils.shortToast(context.getString(R.string.welvolor_game_crashed));
		PrintWriter writer = null;
		try {
			File crashFile = createCrashFile();
			writer = new PrintWriter(crashFile);
			writeCrashInfo(writer, throwable);
			uploadCrashFile(crashFile);
			handlingCrash = true;
			// Gives the toast and the post started in uploadCrashFile one second before
			// uncaughtException kills the process.
			Thread.sleep(1000);
		} catch (Throwable saveThrowable) {
			BRLogger.e(saveThrowable, "Failed to save crash info");
		} finally {
			// Runs on every path; when writeCrashInfo threw before reaching its own close, this is
			// what releases the file.
			BRUtils.closeQuietly(writer); // 关闭日志文件
		}
		// True even when saving failed, so the caller still ends the process instead of
		// delegating.
		return true;
	}
	
	/**
	 * Closes the writer itself at the end, so uploadCrashFile reads a fully flushed file.
	 */
	private void writeCrashInfo(PrintWriter writer, Throwable throwable) throws Throwable {
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_ACTIVITIES);
		SimpleDateFormat dateFormat =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		writer.println(String.format("DATETIME : %s", dateFormat.format(new Date())));
		// Fixed literals; these two lines do not read the SDK version from any configuration.
		writer.println(String.format("SDK_VERSION_CODE : %s", 972));
		writer.println(String.format("SDK_VERSION_NAME : %s", "9.7.2"));
		writer.println(String.format("SDK_CHANNEL : %s", SdkConfig.getChannel()));
		writer.println(String.format("PACKAGE : %s", packageInfo.packageName));
		writer.println(String.format("GAME_NAME : %s", BRUtils.getAppName()));
		writer.println(String.format("VERSION_CODE : %s", packageInfo.versionCode));
		writer.println(String.format("VERSION_NAME : %s", packageInfo.versionName));
		
		try {
			// Any exception, such as a field whose value is null making toString throw, stops the
			// loop at that field; the stack trace below is still written.
			for (Field field : Build.class.getDeclaredFields()) {
				field.setAccessible(true);
				writer.print(field.getName() + " : ");
				Object value = field.get(null);
				// Array fields are printed element by element rather than as an array identity
				// string.
				if (value instanceof Object[]) {
					writer.println(Arrays.toString((Object[]) value));
				} else {
					writer.println(value.toString());
				}
			}
		} catch (Throwable e) {
			BRLogger.e(e, "Device information acquisition error");
		}
		
		throwable.printStackTrace(writer);
		writer.close();
	}
	
	/**
	 * Sends the log wrapped as "error" in a JSON object with platform, package and app name,
	 * Base64-encoded as the "data" form field; the listener only logs the outcome.
	 */
	private void uploadCrashFile(File logFile)
			throws Exception {
		String message = BRUtils.toString(new FileInputStream(logFile));
		BRUtils.copyToClipboard(message);
		message = new JSONObject().put("platform", SdkConfig.getPlatform())
				.put("package", context.getPackageName())
				.put("appName", BRUtils.getAppName())
				.put("error", message).toString();
		// The target url, an empty JSON array as "headers" and the "postForm" type travel as
		// fields of the request to the SDK's own "/handle_request" endpoint.
		BRHashMap params = new BRHashMap("url", "aHR0cHM6Ly9icmRyb2lkLnNjeGluZ20uY24vYWxpeXVuL2NyYXNoZWQ/YXV0aD0yZDI5Nzg5YTgxZDFiYzBm")
				.put("headers", Base64.encode("[]"))
				.put("data", Base64.encode(message))
				.put("type", "postForm");
		BRUtils.httpPost(SdkConfig.getUrl("/handle_request"), params, new BRHttpListener() {
			@Override
			protected void onSuccess(String result) throws Throwable {
				BRLogger.d(result);
			}
			
			@Override
			protected void onFailure(Throwable e, String code) {
				BRLogger.w(e, code);
			}
		});
		// Shown as soon as httpPost returns, whether or not the upload succeeds.
		BRUtils.shortToast(context.getString(R.string.welvolor_crash_collected));
	}
	
}

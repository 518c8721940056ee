/*
 * Shows toasts with the application context. Each one is posted to the main thread through
 * BRUtils.mainThread, so callers on any thread can use it.
 */
package com.welvolor.android.utils;

import android.widget.Toast;

import com.welvolor.android.core.SdkManager;

/**
 * Toasts, shown on the main thread.
 */
public class ToastUtils {
    public static void showShort(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void showLong(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    private static void show(final String message, final int duration) {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // The application context lets a toast show with no activity at hand.
                Toast.makeText(SdkManager.getApplication(), message, duration).show();
            }
        });
    }
}

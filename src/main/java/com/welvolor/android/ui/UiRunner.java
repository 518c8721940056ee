package com.welvolor.android.ui;

import com.welvolor.android.core.SdkManager;
import com.welvolor.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs work on the main thread, holding it back while the launcher screen is up.
 */
public class UiRunner {
    private static final List<Runnable> pending = new ArrayList<>();

    private UiRunner() {
    }

    /**
     * Queues {@code runnable} until the launcher is destroyed, or runs it now when no launcher is
     * up. A null runnable is ignored.
     */
    public static void post(Runnable runnable) {
        if (BRUtils.isEmpty(runnable)) return;
        // The check and the add share the lock with flush, so work queued while the launcher
        // closes is not left behind.
        synchronized (pending) {
            // A launch state of 0 holds the work back.
            if (BRUILauncher.getLaunchState(SdkManager.getApplication()) == 0) {
                pending.add(runnable);
                return;
            }
        }
        // Run outside the lock, so the work never holds it.
        runOnMain(runnable);
    }

    /**
     * Runs the queued work in order; called when the launcher is destroyed.
     */
    static void flush() {
        List<Runnable> queued;
        synchronized (pending) {
            // Copying and clearing under the lock lets the work run without it, and anything
            // posted meanwhile goes to the emptied list.
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        // Runs in the order the work was queued.
        for (Runnable runnable : queued) runOnMain(runnable);
    }

    private static void runOnMain(final Runnable runnable) {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                runnable.run();
            }
        });
    }
}

package com.welvolor.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvolor.android.R;
import com.welvolor.android.utils.BRUtils;

/**
 * Splash screen a game may declare as its launcher. After a second it opens the activity named in
 * its meta-data "welvolor.main.activity"; work posted through UiRunner waits until it is gone.
 */
public class BRUILauncher extends BRActivity {
    /**
     * A counter rather than a flag, because a second launcher can be created before the first is
     * destroyed.
     */
    private static volatile int openLaunchers = 0;
    private final BRUtils.Worker toGameMain = new BRUtils.Worker() {
        @Override
        protected void onRunning() throws Throwable {
            BRUtils.toGameMain(BRUILauncher.this);
        }
    };

    /**
     * 0 while a launcher screen is up (created and not yet destroyed), 1 otherwise.
     */
    public static int getLaunchState(Context context) {
        return openLaunchers > 0 ? 0 : 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openLaunchers++;
        FrameLayout root = new FrameLayout(this);
        ImageView iconView = new ImageView(this);
        Drawable icon = BRUtils.getAppIcon();
        // Falls back to the placeholder when no app icon is available.
        if (BRUtils.isNotEmpty(icon)) iconView.setImageDrawable(icon);
        else iconView.setImageResource(R.drawable.welvolor_placeholder);
        int size = BRUtils.dpToPx(96);
        root.addView(iconView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        setContentView(root);
        // The game's main activity opens 1000 ms later.
        BRUtils.runDelayed(toGameMain, 1000);
    }

    @Override
    protected void onDestroy() {
        // Cancelled first, so a launcher closed within that second does not still open the game.
        BRUtils.cancelTask(toGameMain);
        super.onDestroy();
        openLaunchers--;
        // Queued UiRunner work runs only once the last open launcher is gone.
        if (openLaunchers == 0) UiRunner.flush();
    }
}

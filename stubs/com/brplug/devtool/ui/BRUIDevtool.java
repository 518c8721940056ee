// Stand-in for the debug panel (devtool) plugin, which can't be had here.
// A small, plain replacement, not the real library.
package com.brplug.devtool.ui;

import android.app.Activity;
import android.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BRUIDevtool {
    private final Activity activity;
    private final List<String> entries = new ArrayList<>();

    public BRUIDevtool(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds one entry; show true also shows the panel.
     */
    public void invoke(boolean show, String type, String name, long time, Object[] args) {
        String stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(time));
        String line = stamp + " " + type + " " + name + " " + Arrays.deepToString(args);
        synchronized (entries) {
            entries.add(line);
        }
        if (show) show();
    }

    public void onInvoke(String type, String name, long time, Object[] args) {
        invoke(false, type, name, time, args);
    }

    /**
     * Shows a dialog on the activity listing every entry in order, one line each.
     */
    public void show() {
        if (activity == null || activity.isFinishing()) return;
        final String text;
        synchronized (entries) {
            text = String.join("\n", entries);
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Devtool")
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}

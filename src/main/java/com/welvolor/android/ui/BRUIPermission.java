package com.welvolor.android.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.welvolor.android.R;
import com.welvolor.android.core.ActivityTracker;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. The answer comes back through the game's
 * onRequestPermissionsResult, which the platform plugin hands to {@link #onRequestPermissionsResult}.
 * The listener always hears the same Permission objects it was given, with their state set.
 */
public class BRUIPermission {
    /**
     * Marks answers that belong to this class. Answers with other codes from the game are ignored.
     */
    static final int REQUEST_CODE = 3071;
    /**
     * Only one request is held at a time. Both fields are cleared when its answer arrives.
     */
    private static Permission[] pendingPermissions;
    private static BRValueListener<Permission[]> pendingListener;

    private BRUIPermission() {
    }

    /**
     * With {@code showTip}, a tip naming the permissions comes first; declining it reports every
     * permission as not granted.
     */
    public static void request(final Permission[] permissions, final BRValueListener<Permission[]> listener, final boolean showTip) {
        // Dialogs and requestPermissions need the main thread, so every path starts there.
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                if (showTip) {
                    List<String> names = new ArrayList<>();
                    for (Permission permission : permissions) names.add(permission.getPermission());
                    AlertDialog.create(SdkManager.getApplication().getString(R.string.welvolor_permission_tip, TextUtils.join(", ", names)))
                            .setNegativeButton(R.string.welvolor_cancel_text, dialog -> deny(permissions, listener))
                            .setPositiveButton(R.string.welvolor_exit_cancel, dialog -> check(permissions, listener))
                            .showDialog();
                } else {
                    check(permissions, listener);
                }
            }
        });
    }

    private static void deny(Permission[] permissions, BRValueListener<Permission[]> listener) {
        // Declining the tip skips the system prompt entirely.
        for (Permission permission : permissions) permission.granted = false;
        listener.onValue(permissions);
    }

    /**
     * Marks the permissions already held; the rest are asked of the player from the current
     * activity. Below Android 6 nothing can be asked at run time, so the listener hears at once.
     */
    private static void check(Permission[] permissions, BRValueListener<Permission[]> listener) {
        List<String> missing = new ArrayList<>();
        for (Permission permission : permissions) {
            // Permissions already held are marked here. Only the rest go to the system prompt.
            permission.granted = BRUtils.hasPermission(permission.getPermission());
            if (!permission.granted) missing.add(permission.getPermission());
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Answered here, with nothing stored as pending.
            listener.onValue(permissions);
            return;
        }
        // Stored before the request, so an answer that arrives at once finds them.
        pendingPermissions = permissions;
        pendingListener = listener;
        ActivityTracker.getCurrentActivity().requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Sets the state of the pending request's permissions from the answer, matched by name, and
     * hands them to its listener. Other request codes are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || BRUtils.isEmpty(pendingListener)) return;
        // Copied and cleared before the listener runs, so a listener that starts a new request
        // keeps it.
        Permission[] requested = pendingPermissions;
        BRValueListener<Permission[]> listener = pendingListener;
        pendingPermissions = null;
        pendingListener = null;
        // Bounded by both arrays. A cancelled prompt gives empty arrays and leaves the states set
        // in check unchanged.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            for (Permission permission : requested) {
                // Matched by name, not by position: only the missing permissions were asked for,
                // so positions differ from the requested array.
                if (TextUtils.equals(permission.getPermission(), permissions[i])) {
                    permission.granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        listener.onValue(requested);
    }

    /**
     * One permission and whether it is granted.
     */
    public static class Permission {
        private String permission;
        private boolean granted;

        public Permission setPermission(String name) {
            this.permission = name;
            return this;
        }

        public String getPermission() {
            return permission;
        }

        public boolean isGranted() {
            return granted;
        }

        @Override
        public String toString() {
            return permission + (granted ? " granted" : " not granted");
        }
    }
}

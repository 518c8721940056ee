/*
 * Keeps SDK values across runs in a private shared preferences file named welvolor_sdk, opened
 * through SdkManager's application. get and put choose the stored type from the value given:
 * Boolean, Integer, and anything else as a string set. The getters wrap get with their own key and
 * default.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvolor.android.core.SdkManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Values the SDK keeps across runs, in its own shared preferences.
 */
public class BRShared {
    public static final String PROTOCOL_AGREED = "protocol_agreed";
    static final String CHANNEL_FIX = "channel_fix";
    private static final BRShared instance = new BRShared();

    public static BRShared getInstance() {
        return instance;
    }

    public boolean isProtocolAgreed() {
        return get(PROTOCOL_AGREED, false);
    }

    public int getChannelFix() {
        return get(CHANNEL_FIX, 0);
    }

    /**
     * Looked up on every read and write rather than held in a field.
     */
    private static SharedPreferences preferences() {
        return SdkManager.getApplication().getSharedPreferences("welvolor_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Reads a value of the default's type (Boolean, Integer or a string set); a string set comes
     * back as a copy the caller may change.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T def) {
        SharedPreferences sp = preferences();
        // A missing key returns the caller's default as given, without a cast or a copy.
        if (!sp.contains(key)) {
            return def;
        }
        if (def instanceof Boolean) {
            return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) def));
        } else if (def instanceof Integer) {
            return (T) Integer.valueOf(sp.getInt(key, (Integer) def));
        }
        // Any other default is treated as a string set. The stored set is copied because the
        // platform's returned set must not be changed.
        return (T) new HashSet<>(sp.getStringSet(key, (Set<String>) def));
    }

    @SuppressWarnings("unchecked")
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putStringSet(key, (Set<String>) value);
        }
        // apply writes in the background: a later get in this process sees the value at once, but
        // the file may lag.
        editor.apply();
    }
}

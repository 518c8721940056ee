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

    private static SharedPreferences preferences() {
        return SdkManager.getApplication().getSharedPreferences("welvolor_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Reads a value of the default's type; a string set comes back as a copy the caller may change.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T def) {
        SharedPreferences sp = preferences();
        if (!sp.contains(key)) {
            return def;
        }
        if (def instanceof Boolean) {
            return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean) def));
        } else if (def instanceof Integer) {
            return (T) Integer.valueOf(sp.getInt(key, (Integer) def));
        } else if (def instanceof Long) {
            return (T) Long.valueOf(sp.getLong(key, (Long) def));
        } else if (def instanceof Float) {
            return (T) Float.valueOf(sp.getFloat(key, (Float) def));
        } else if (def instanceof Set) {
            return (T) new HashSet<>(sp.getStringSet(key, (Set<String>) def));
        }
        return (T) sp.getString(key, String.valueOf(def));
    }

    @SuppressWarnings("unchecked")
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}

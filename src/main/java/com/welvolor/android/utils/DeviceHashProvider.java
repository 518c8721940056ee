/*
 * Derives a device hash. It joins the build brand, model, device, manufacturer and fingerprint
 * with ANDROID_ID, separated by bars. It returns the SHA-256 of that text as 64 lowercase hex
 * characters. The same device and settings give the same value.
 */
package com.welvolor.android.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes a stable hash of the device from its build properties and ANDROID_ID.
 */
public class DeviceHashProvider {
    public DeviceHashProvider() {
    }

    /**
     * Returns the lowercase hex SHA-256 of BRAND|MODEL|DEVICE|MANUFACTURER|FINGERPRINT|ANDROID_ID.
     */
    public String generate(Context context) {
        // If the ANDROID_ID lookup throws, the id counts as empty and only the build fields vary
        // the hash.
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            BRLogger.w(t, "Read android id error");
        }
        String joined = String.join("|", orEmpty(Build.BRAND), orEmpty(Build.MODEL),
                orEmpty(Build.DEVICE), orEmpty(Build.MANUFACTURER), orEmpty(Build.FINGERPRINT),
                orEmpty(androidId));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(joined.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // b & 0xff maps each byte to 0–255, so a negative byte prints as two hex digits: -1
            // becomes ff.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}

// Stand-in for the Base64 plugin library, which can't be had here.
// A small replacement over java.util.Base64, not the real library.
package com.brplug.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {
    /**
     * Standard Base64 of the UTF-8 bytes of text; null gives "".
     */
    public static String encode(String text) {
        if (text == null) return "";
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}

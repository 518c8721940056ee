package com.welvolor.android.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel written in the installed APK's zip comment.
 */
public class CommentChannelReader {
    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;

    /**
     * Returns the trimmed UTF-8 zip comment of the installed APK, or null when there is no
     * comment or no file.
     */
    public static String readChannel(Context context) {
        String path = context.getApplicationInfo().sourceDir;
        // A missing path or one that is not a file gives null without opening anything.
        if (path == null || !new File(path).isFile()) return null;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long eocd = findEndOfCentralDirectory(file);
            if (eocd < 0) return null;
            // The comment runs from the record's end to the end of the file, e.g. a 1000-byte file
            // with the record at 968 has a 10-byte comment.
            int length = (int) (file.length() - eocd - EOCD_SIZE);
            if (length <= 0) return null;
            byte[] comment = new byte[length];
            file.seek(eocd + EOCD_SIZE);
            file.readFully(comment);
            // Whitespace around the channel is dropped, and a blank comment counts as none.
            String channel = new String(comment, StandardCharsets.UTF_8).trim();
            return channel.isEmpty() ? null : channel;
        } catch (IOException e) {
            BRLogger.w(e, "Read comment channel error");
            return null;
        }
    }

    /**
     * Returns the offset of the zip End Of Central Directory record, scanning back from the end
     * for a comment of up to 65535 bytes, or -1 when there is none. Shared with the APK signing
     * block reader.
     */
    public static long findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
        long fileLength = file.length();
        if (fileLength < EOCD_SIZE) return -1;
        // The record is 22 bytes plus at most 65535 bytes of comment, so only the last 65557 bytes
        // are read.
        int tailLength = (int) Math.min(fileLength, EOCD_SIZE + 0xffff);
        byte[] tail = new byte[tailLength];
        file.seek(fileLength - tailLength);
        file.readFully(tail);
        // Scanning back from the latest start where a whole record fits.
        for (int i = tailLength - EOCD_SIZE; i >= 0; i--) {
            // Zip fields are little-endian.
            int signature = (tail[i] & 0xff) | (tail[i + 1] & 0xff) << 8
                    | (tail[i + 2] & 0xff) << 16 | (tail[i + 3] & 0xff) << 24;
            int commentLength = (tail[i + 20] & 0xff) | (tail[i + 21] & 0xff) << 8;
            // The stated comment length must reach exactly to the end of the file, so matching
            // signature bytes inside a comment are passed over.
            if (signature == EOCD_SIGNATURE && commentLength == tailLength - EOCD_SIZE - i) {
                return fileLength - tailLength + i;
            }
        }
        return -1;
    }
}

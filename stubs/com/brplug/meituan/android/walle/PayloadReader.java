// Stand-in for the channel-packaging tools' APK Signing Block reader, which can't be had here.
// A small replacement shared by the channel reader stand-ins, not the real library.
package com.brplug.meituan.android.walle;

import android.content.Context;

import com.welvolor.android.utils.CommentChannelReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PayloadReader {
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns the value stored under id in the APK Signing Block of apk, or null when the file,
     * the block or the id is missing.
     */
    public static byte[] get(File apk, int id) {
        if (apk == null || !apk.isFile()) return null;
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = CommentChannelReader.findEndOfCentralDirectory(file);
            if (eocd < 0) return null;
            long cdOffset = read(file, eocd + 16, 4).getInt() & 0xffffffffL;
            if (cdOffset < 32 || cdOffset > eocd) return null;
            // Footer: uint64 block size, then the 16-byte magic, right before the central directory.
            ByteBuffer footer = read(file, cdOffset - 24, 24);
            long size = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!Arrays.equals(magic, MAGIC)) return null;
            // The size counts everything but the leading uint64 size field.
            if (size < 24 || size > cdOffset - 8 || size > Integer.MAX_VALUE - 8) return null;
            ByteBuffer block = read(file, cdOffset - size - 8, (int) size - 16);
            if (block.getLong() != size) return null;
            while (block.remaining() >= 12) {
                long length = block.getLong();
                if (length < 4 || length > block.remaining()) return null;
                int pairId = block.getInt();
                int valueLength = (int) length - 4;
                if (pairId == id) {
                    byte[] value = new byte[valueLength];
                    block.get(value);
                    return value;
                }
                block.position(block.position() + valueLength);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the value under id from the installed APK of context as a UTF-8 string, or null.
     */
    public static String getString(Context context, int id) {
        String path = context.getApplicationInfo().sourceDir;
        if (path == null) return null;
        byte[] value = get(new File(path), id);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}

// Stand-in for a channel-packaging tool's channel reader, which can't be had here.
// A small replacement over PayloadReader, not the real library.
package com.brplug.tencent.vasdolly.helper;

import android.content.Context;

import com.brplug.meituan.android.walle.PayloadReader;

public class ChannelReaderUtil {
    /** This stand-in's own signing-block ID ("VASD" in ASCII). */
    private static final int CHANNEL_ID = 0x56415344;

    /**
     * Returns the UTF-8 channel stored under CHANNEL_ID in the installed APK's signing block, or
     * null when there is none.
     */
    public static String getChannel(Context context) {
        return PayloadReader.getString(context, CHANNEL_ID);
    }
}

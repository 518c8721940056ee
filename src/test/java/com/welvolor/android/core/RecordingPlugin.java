package com.welvolor.android.core;

import android.content.Intent;

import com.welvolor.android.platform.PlatformPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's plugin, named in the plugin test's channel config: it records the results the game
 * forwards, and throws on a request code of -1.
 */
public class RecordingPlugin extends PlatformPlugin {
    /**
     * Static, since the SDK creates the plugin itself by name; never cleared here.
     */
    static final List<String> results = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets a test check that an exception thrown by a plugin does not reach the game's call.
        if (requestCode == -1) {
            throw new IllegalStateException("plugin failure");
        }
        results.add(requestCode + " " + resultCode + " " + data.getAction());
    }
}

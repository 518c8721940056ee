package com.welvolor.android.ui;

import android.app.Activity;
import android.content.Context;

import com.welvolor.android.core.BRSdkApi;

/**
 * Base of the SDK's activities: they use the SDK's locale.
 */
public class BRActivity extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapped before super, so every resource this activity loads already uses the SDK's
        // locale.
        super.attachBaseContext(BRSdkApi.getInstance().onAttach(newBase));
    }
}

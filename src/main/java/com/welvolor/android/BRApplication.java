package com.welvolor.android;

import android.app.Application;
import android.content.Context;

import com.welvolor.android.core.BRSdkApi;

/**
 * The Application a game may extend: it attaches and starts the SDK.
 */
public class BRApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        // The context onAttach returns is the one the Application is attached to.
        super.attachBaseContext(BRSdkApi.getInstance().onAttach(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called after super.onCreate, so the Application is fully created when the SDK starts.
        BRSdkApi.getInstance().onAppCreate(this);
    }
}

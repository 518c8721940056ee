/*
 * Extends the platform's activity lifecycle callbacks with three more hooks, for activity results,
 * permission answers and configuration changes. Each hook has an empty default, so an implementer
 * overrides only the events it needs.
 */
package com.welvolor.android.event;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Activity lifecycle events, plus the results a game forwards to the SDK. Every method does
 * nothing unless overridden.
 */
public interface BRLifecycleListener extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    default void onActivityStarted(Activity activity) { }

    @Override
    default void onActivityResumed(Activity activity) { }

    @Override
    default void onActivityPaused(Activity activity) { }

    @Override
    default void onActivityStopped(Activity activity) { }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    default void onActivityDestroyed(Activity activity) { }

    /**
     * This hook is outside ActivityLifecycleCallbacks, as are the two below it, so registering the
     * listener with the Application does not deliver them; something must call them explicitly.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) { }

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

    default void onConfiguration(Configuration newConfig) { }
}

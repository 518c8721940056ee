/*
 * Checks SDK start-up. onAttach returns a context with the zh-CN fallback locale. onAppCreate
 * loads the shipped config address, keeps the default platform plugin, installs the crash handler
 * and tracks the current activity, and calling it again keeps the same plugin. Then a listener set
 * twice hears one event per notify, hears nothing after removeListener, and getOAID answers once.
 */
package com.welvolor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.platform.PlatformPlugin;
import com.welvolor.android.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void startUpOnceThenListenersHearEachEventOnceUntilRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        // Under the JVM the locale is the SDK's own zh-CN fallback.
        assertEquals(Locale.SIMPLIFIED_CHINESE, BRSdkApi.getInstance().onAttach(app)
                .getResources().getConfiguration().getLocales().get(0));
        // The start loads the shipped config: its address, before the test points it elsewhere.
        BRSdkApi.getInstance().onAppCreate(app);
        // Read before TestSdk.start, which rewrites the address to its own server's base URL.
        assertEquals("http://127.0.0.1:18930/api/init", SdkConfig.getApiUrl("/init"));
        TestSdk sdk = TestSdk.start();
        try {
            PlatformPlugin platform = SdkManager.getPlatform();
            assertEquals(PlatformPlugin.class, platform.getClass());
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            assertSame(sdk.activity, ActivityTracker.getCurrentActivity());
            // A second start changes nothing.
            BRSdkApi.getInstance().onAppCreate(app);
            assertSame(platform, SdkManager.getPlatform());

            // The listener is already set by start; setting it again must not double delivery.
            BRSdkApi.getInstance().setEventListener(sdk.listener);
            SdkManager.getInstance().notifyLogoutEnd(BRSdkState.failure("x"));
            // Events reach the listener later on the main looper, so the test waits for the first
            // one.
            TestSdk.waitFor("logout event", () -> !sdk.events.isEmpty());
            assertEquals(1, sdk.events.size());

            BRSdkApi.getInstance().removeListener(sdk.listener);
            SdkManager.getInstance().notifyLogoutEnd(BRSdkState.failure("y"));
            // An always-true condition only drains the main looper, so any late event would have
            // arrived before the count is checked.
            TestSdk.waitFor("idle", () -> true);
            assertEquals(1, sdk.events.size());

            List<String> oaid = new ArrayList<>();
            BRSdkApi.getInstance().getOAID(oaid::add);
            assertEquals(List.of(""), oaid);
        } finally {
            sdk.stop();
        }
    }
}

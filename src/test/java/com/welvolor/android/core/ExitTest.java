/*
 * Checks onExit in two phases against the test API server. With the default platform plugin, an
 * exit after login logs the player out: it clears the login and role state and detaches the
 * floating ball. With a plugin whose doLogout reports a failed exit, the game hears onExitFinished
 * with that failure and its activity keeps running.
 */
package com.welvolor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.platform.PlatformPlugin;
import com.welvolor.android.ui.BRUIFloating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test
    public void exitLogsOutAndAPluginsRefusedExitLetsTheGameGoOn() {
        TestSdk sdk = TestSdk.start();
        try {
            sdk.init();
            sdk.login("leaver", "pw");
            BRUIFloating ball = BRUIFloating.getInstance();
            // The ball attaches only some time after login, so its removal checked below means
            // something only once it has a parent.
            TestSdk.waitFor("floating ball", () -> ball.getParent() != null);
            BRSdkApi.getInstance().onExit();
            // An empty message and empty details leave two trailing spaces after the code.
            assertEquals("onLogoutFinished success  ", sdk.waitEvent("onLogoutFinished"));
            assertFalse(SdkConfig.isLoggedIn());
            assertNull(SdkConfig.getRoleInfo());
            assertNull(ball.getParent());

            // From here on onExit reaches this doLogout, which ends the exit with a failure
            // instead of logging out.
            SdkManager.setPlatform(new PlatformPlugin() {
                @Override
                public void doLogout() {
                    SdkManager.getInstance().notifyExitEnd(BRSdkState.failure("stay"));
                }
            });
            BRSdkApi.getInstance().onExit();
            assertEquals("onExitFinished failure stay ", sdk.waitEvent("onExitFinished"));
            assertFalse(sdk.activity.isFinishing());
        } finally {
            sdk.stop();
        }
    }
}

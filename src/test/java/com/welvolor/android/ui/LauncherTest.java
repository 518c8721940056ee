/*
 * Checks the launcher activity. The game's main activity is named in the launcher's meta-data and
 * the protocol is already agreed. The launcher starts that activity and finishes, while an
 * onProtocol call made in the meantime delivers no event. Once the launcher is destroyed, exactly
 * one success event arrives.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.welvolor.android.TestSdk;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.utils.BRShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * An empty game activity; the launcher finds its class name in the meta-data.
     */
    public static class GameMain extends Activity {
    }

    @Test
    public void launcherOpensTheGameAndHoldsWorkUntilItIsGone() throws Exception {
        TestSdk sdk = TestSdk.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher's manifest entry is fetched and registered again with the meta-data key
            // that names the game's main activity.
            ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, BRUILauncher.class), 0);
            info.metaData = new Bundle();
            info.metaData.putString("welvolor.main.activity", GameMain.class.getName());
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
            BRShared.put(BRShared.PROTOCOL_AGREED, true);
            ActivityController<BRUILauncher> launcher = Robolectric.buildActivity(BRUILauncher.class).setup();

            BRSdkApi.getInstance().onProtocol();
            // Half a second of looper time passes with no event, so the protocol result is being
            // held while the launcher is up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(sdk.events.isEmpty());
            TestSdk.waitFor("game main", () -> launcher.get().isFinishing());
            assertEquals(GameMain.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(sdk.events.isEmpty());

            // The event arrives only after the launcher is destroyed.
            launcher.pause().stop().destroy();
            sdk.waitEvent("onProtocolEnd success");
            assertEquals(1, sdk.events.size());
        } finally {
            sdk.stop();
        }
    }
}

package com.welvolor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * Runs with the plugin test's assets, whose channel config names RecordingPlugin.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void onAppCreateLoadsTheNamedPluginWhichReceivesForwardedResults() {
        // No TestSdk here: the start reads this test's assets, whose channel config names the
        // plugin.
        BRSdkApi.getInstance().onAppCreate(RuntimeEnvironment.getApplication());
        assertTrue(SdkManager.getPlatform() instanceof RecordingPlugin);
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();
        // Building the activity makes the SDK track it as current.
        assertSame(game.get(), ActivityTracker.getCurrentActivity());

        // The game's own override forwards the result, as a real game would.
        game.get().onActivityResult(7, Activity.RESULT_OK, new Intent("picked"));
        // A plugin that throws is logged; the game's call returns normally.
        BRSdkApi.getInstance().onActivityResult(-1, Activity.RESULT_OK, new Intent("ignored"));
        // One entry only: the throwing call recorded nothing.
        assertEquals(Collections.singletonList("7 -1 picked"), RecordingPlugin.results);
        // The SDK now runs under the game that forwarded the result; a recreated game replaces it.
        assertSame(game.get(), ActivityTracker.getTargetActivity());
        // The recreated instance replaces the old one as current.
        game.recreate();
        assertSame(game.get(), ActivityTracker.getCurrentActivity());
    }

    /**
     * A game activity that forwards its results to the SDK.
     */
    public static class Game extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            BRSdkApi.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}

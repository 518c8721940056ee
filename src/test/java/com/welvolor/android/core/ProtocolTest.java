/*
 * Tests the privacy-policy flow in three steps. A refusal on the protocol screen reports failure,
 * finishes the screen and stores no agreement. Agreeing through showProtocol reports success and
 * writes the agreed flag to the welvolor_sdk preferences. After that, onProtocol reports success
 * at once and starts no screen.
 */
package com.welvolor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.ui.BRUIAgreement;
import com.welvolor.android.utils.BRShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Test
    public void refusalIsReportedAgreementIsKeptAndSkipsTheScreen() {
        TestSdk sdk = TestSdk.start();
        try {
            BRSdkApi.getInstance().onProtocol();
            BRUIAgreement screen = openScreen(R.id.brRefuse);
            assertEquals("onProtocolEnd failure The privacy policy was refused. ", sdk.waitEvent("onProtocolEnd"));
            assertTrue(screen.isFinishing());
            assertFalse(BRShared.getInstance().isProtocolAgreed());

            sdk.events.clear();
            BRSdkApi.getInstance().showProtocol();
            openScreen(R.id.brAgree);
            assertEquals("onProtocolEnd success  ", sdk.waitEvent("onProtocolEnd"));
            assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("welvolor_sdk", 0)
                    .getBoolean(BRShared.PROTOCOL_AGREED, false));

            sdk.events.clear();
            BRSdkApi.getInstance().onProtocol();
            // With the agreement stored, no activity is started and exactly one event arrives.
            sdk.waitEvent("onProtocolEnd success");
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(1, sdk.events.size());
        } finally {
            sdk.stop();
        }
    }

    /** Waits for the SDK to start its protocol screen, shows it and taps the button. */
    private static BRUIAgreement openScreen(int button) {
        // A one-slot array lets the lambda hand out the intent it polled, because captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        TestSdk.waitFor("protocol screen", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The SDK must have asked for the agreement screen and not some other activity.
        assertEquals(BRUIAgreement.class.getName(), next[0].getComponent().getClassName());
        // Robolectric only records a started activity, so the test builds the screen from the
        // captured intent.
        BRUIAgreement screen = Robolectric.buildActivity(BRUIAgreement.class, next[0]).setup().get();
        screen.findViewById(button).performClick();
        return screen;
    }
}

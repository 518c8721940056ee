/*
 * Drives onInit through each of its outcomes against the test API server. Missing credentials stop
 * at an alert that can only be closed. A wrong key passes the agreement but the server rejects it.
 * Refusing the agreement fails without sending a request. The right key with one platform succeeds
 * and stores the server's init result, and a last call after the server stops reports the
 * connection failure. Events are cleared between phases so that each waitEvent sees only its own
 * phase's event.
 */
package com.welvolor.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.ui.AgreementDialog;
import com.welvolor.android.ui.AlertDialog;
import com.welvolor.android.ui.BRUIDebug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void paramsAreCheckedThenTheAgreedInitRequestDecidesTheResult() {
        TestSdk sdk = TestSdk.start();
        try {
            // The shipped config has no app id or key: the only way on is the close button.
            BRSdkApi.getInstance().onInit();
            AlertDialog alert = TestSdk.waitDialog(AlertDialog.class);
            assertEquals("The app id or app key is missing.", text(alert, R.id.brMessage));
            assertEquals("Close", text(alert, R.id.brPositive));
            // The negative button is hidden, so the alert offers a single way out.
            assertEquals(View.GONE, alert.findViewById(R.id.brNegative).getVisibility());

            BRSdkApi.getInstance().onInit(TestSdk.APP_ID, "wrong");
            TestSdk.click(TestSdk.waitDialog(AgreementDialog.class), R.id.brAgree);
            // The failure message comes from the server's rejection, and a failed init keeps no
            // init result.
            assertEquals("onInitFinished failure Unknown app ", sdk.waitEvent("onInitFinished"));
            assertNull(SdkConfig.getInitResult());

            sdk.events.clear();
            BRSdkApi.getInstance().onInit(TestSdk.APP_ID, TestSdk.APP_KEY);
            TestSdk.click(TestSdk.waitDialog(AgreementDialog.class), R.id.brRefuse);
            assertEquals("onInitFinished failure The user agreement was refused. ", sdk.waitEvent("onInitFinished"));

            sdk.events.clear();
            sdk.server.setPlatforms("google");
            BRSdkApi.getInstance().onInit(TestSdk.APP_ID, TestSdk.APP_KEY);
            TestSdk.click(TestSdk.waitDialog(AgreementDialog.class), R.id.brAgree);
            assertEquals("onInitFinished success  ", sdk.waitEvent("onInitFinished"));
            List<Map<String, String>> sent = sdk.server.requests("/api/init");
            // Two requests means the wrong-key call and this one; the refused agreement sent none.
            assertEquals(2, sent.size());
            assertEquals(TestSdk.APP_ID, sent.get(1).get("appId"));
            assertEquals(TestSdk.APP_KEY, sent.get(1).get("appKey"));
            // The user-center address follows the base URL of the server this test started.
            assertEquals(sdk.server.getBaseUrl() + "/user_center", SdkConfig.getInitResult().getUserCenterUrl());
            assertEquals(Set.of("google"), SdkConfig.getInitResult().getPlatforms().keySet());
            // Debug is off: no debug ball.
            assertNull(BRUIDebug.getInstance().getParent());

            sdk.events.clear();
            sdk.server.stop();
            // The server is stopped, so this request cannot connect.
            BRSdkApi.getInstance().onInit(TestSdk.APP_ID, TestSdk.APP_KEY);
            TestSdk.click(TestSdk.waitDialog(AgreementDialog.class), R.id.brAgree);
            assertEquals("onInitFinished failure Could not connect to the server. Check the network. ",
                    sdk.waitEvent("onInitFinished"));
        } finally {
            sdk.stop();
        }
    }

    /**
     * Reads a TextView's text by id; an absent id or a view of another type throws.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

/*
 * Shows that with no active network the init request is held rather than sent. After the
 * agreement, an alert with the connection message appears and the server has received nothing.
 * With the saved network restored, pressing the alert's positive button sends the request once and
 * init succeeds.
 */
package com.welvolor.android.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.ui.AgreementDialog;
import com.welvolor.android.ui.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkRetryTest {
    @Test
    public void withoutNetworkTheRequestWaitsForRetry() {
        TestSdk sdk = TestSdk.start();
        try {
            ConnectivityManager cm = sdk.activity.getApplication().getSystemService(ConnectivityManager.class);
            // A device grants the manifest's normal permissions at install; Robolectric does not.
            shadowOf(sdk.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            // Keeps the connected network so the retry can restore it.
            NetworkInfo up = cm.getActiveNetworkInfo();
            // A disconnected Wi-Fi network set as the active one makes the device look offline to
            // the SDK.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            BRSdkApi.getInstance().onInit(TestSdk.APP_ID, TestSdk.APP_KEY);
            TestSdk.click(TestSdk.waitDialog(AgreementDialog.class), R.id.brAgree);
            AlertDialog alert = TestSdk.waitDialog(AlertDialog.class);
            assertEquals("Could not connect to the server. Check the network.",
                    ((TextView) alert.findViewById(R.id.brMessage)).getText().toString());
            assertTrue(sdk.server.requests("/api/init").isEmpty());

            // The network is restored before the click so that the retried request can go out.
            shadowOf(cm).setActiveNetworkInfo(up);
            TestSdk.click(alert, R.id.brPositive);
            assertEquals("onInitFinished success  ", sdk.waitEvent("onInitFinished"));
            // One request in all: the offline attempt never reached the server.
            assertEquals(1, sdk.server.requests("/api/init").size());
        } finally {
            sdk.stop();
        }
    }
}

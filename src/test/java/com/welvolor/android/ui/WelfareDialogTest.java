/*
 * Follows welfare rounds after login and a role update. The first round posts to
 * /api/kf_pop_notify with the role and uploadType login, and shows the service ball. Each
 * setWelfare call changes only what the server's next answer holds. The test checks that an answer
 * arriving while a dialog is open is not applied until that dialog closes. The VIP flag stays on
 * while the account panel and then the payment page are up, and the service flag and ball return
 * only after the page closes.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.utils.BRUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WelfareDialogTest {
    @Test
    public void welfareRoundsShowTheServiceBallAndWaitForAnOpenDialog() {
        TestSdk sdk = TestSdk.start();
        try {
            sdk.init();
            // Not auto-registered, so no bind prompt.
            sdk.server.addAccount("welfare", BRNative.e("pw"));
            // As the later checks read it, the first flag becomes isVipEnabled and the second
            // isServiceEnabled in the next answer.
            sdk.server.setWelfare(true, false, true);
            // 5000 ms between welfare rounds, so a second request follows the first.
            sdk.server.setWelfareInterval(5000);
            sdk.login("welfare", "pw");
            BRSdkApi.getInstance().onUpRole(new BRSdkRole().setRoleId("r1").setServerId("s1").setRoleName("Hero"));
            BRUIService ball = BRUIService.getInstance();
            TestSdk.waitFor("service ball", () -> ball.getParent() != null);
            Map<String, String> sent = sdk.server.requests("/api/kf_pop_notify").get(0);
            assertEquals("r1", sent.get("roleId"));
            assertEquals("Hero", sent.get("roleName"));
            assertEquals("login", sent.get("uploadType"));
            // The first answer turned VIP on.
            assertTrue(SdkConfig.getWelfareInfo().isVipEnabled());

            // VIP on: a tap opens the account panel.
            sdk.server.setWelfare(false, true, true);
            TestSdk.tap(ball);
            BRUIAccountInfo panel = TestSdk.waitDialog(BRUIAccountInfo.class);
            String uid = SdkConfig.getLoginResult().getData().getUser().getUid();
            assertTrue(((TextView) panel.findViewById(R.id.brMessage)).getText().toString().contains(uid));

            // The next round comes after the interval; its answer waits while the panel is up.
            TestSdk.waitFor("second round", () -> sdk.server.requests("/api/kf_pop_notify").size() == 2);
            // Waits for the second answer itself, so the VIP check below sees it being held back
            // rather than not yet received.
            TestSdk.waitFor("answer", () -> BRUtils.getOkHttp().dispatcher().runningCallsCount() == 0);
            assertTrue(SdkConfig.getWelfareInfo().isVipEnabled());
            // A payment page over the panel closes it; the ball and the answer wait for the page.
            BRSdkApi.getInstance().onPay(new BRSdkPay().setCpOrderId("cp1").setAmount("1"));
            PayDialog page = TestSdk.waitDialog(PayDialog.class);
            assertFalse(panel.isShowing());
            // The page both closes the panel and detaches the ball.
            assertNull(ball.getParent());
            assertTrue(SdkConfig.getWelfareInfo().isVipEnabled());
            TestSdk.click(page, R.id.brClose);
            // The held answer is applied once the page closes, turning service on.
            assertTrue(SdkConfig.getWelfareInfo().isServiceEnabled());
            TestSdk.waitFor("service ball again", () -> ball.getParent() != null);

            // Service on outside the special channels: there is no chat, and a tap opens nothing.
            TestSdk.tap(ball);
            // The latest dialog is still the closed payment page, so the tap opened nothing new.
            assertSame(page, ShadowDialog.getLatestDialog());
        } finally {
            sdk.stop();
        }
    }
}

/*
 * Checks payment. Before login, onPay only shows the not-logged-in toast and reports no event.
 * After login it posts the order to /api/pay/order and opens PayDialog on the server's pay_page
 * for that order. Closing the page queries /api/pay/status, and the answer decides the outcome: an
 * unpaid order ends as a failure carrying the unpaid text and the cp order id, and a paid one as a
 * success. Each outcome is reported once.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.core.BRSdkApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayDialogTest {
    @Test
    public void payNeedsLoginAndEndsUnpaidUnlessTheOrderWasPaid() {
        TestSdk sdk = TestSdk.start();
        try {
            // The same pay object is sent twice: once before login, refused, and once after.
            BRSdkPay pay = new BRSdkPay().setCpOrderId("cp1").setProductId("p1").setProductName("Gems")
                    .setAmount("6.00").setExtra("x");
            BRSdkApi.getInstance().onPay(pay);
            TestSdk.waitFor("toast", () -> RuntimeEnvironment.getApplication()
                    .getString(R.string.welvolor_not_login).equals(ShadowToast.getTextOfLatestToast()));
            // The refused payment reported no event at all, only the toast.
            assertTrue(sdk.events.isEmpty());

            sdk.init();
            sdk.login("payer", "pw");
            BRSdkApi.getInstance().onPay(pay);
            PayDialog page = TestSdk.waitDialog(PayDialog.class);
            Map<String, String> order = sdk.server.requests("/api/pay/order").get(0);
            // Every field set on the BRSdkPay reaches the order request unchanged.
            assertEquals("cp1 p1 Gems 6.00 x", order.get("cpOrderId") + " " + order.get("productId") + " "
                    + order.get("productName") + " " + order.get("amount") + " " + order.get("extra"));
            assertEquals(sdk.server.getBaseUrl() + "/pay_page?orderId=" + pay.getOrderId(),
                    org.robolectric.Shadows.shadowOf(page.webView).getLastLoadedUrl());
            TestSdk.click(page, R.id.brClose);
            assertEquals("onPayFinished failure " + RuntimeEnvironment.getApplication()
                    .getString(R.string.welvolor_pay_unpaid) + " cp1", sdk.waitEvent("onPayFinished"));
            // The status query on close names the same order id as the page.
            assertEquals(pay.getOrderId(), sdk.server.requests("/api/pay/status").get(0).get("orderId"));

            // Cleared so the final size check counts only events from the second payment.
            sdk.events.clear();
            BRSdkPay paid = new BRSdkPay().setCpOrderId("cp2").setAmount("1");
            BRSdkApi.getInstance().onPay(paid);
            page = TestSdk.waitDialog(PayDialog.class);
            // Marked paid before the close, so the status query made on close finds it paid.
            sdk.server.markPaid(paid.getOrderId());
            TestSdk.click(page, R.id.brClose);
            // Success carries an empty field before the cp order id, hence the double space.
            assertEquals("onPayFinished success  cp2", sdk.waitEvent("onPayFinished"));
            TestSdk.waitFor("idle", () -> true);
            // Exactly one event: the paid close reported success once and nothing else followed.
            assertEquals(1, sdk.events.size());
        } finally {
            sdk.stop();
        }
    }
}

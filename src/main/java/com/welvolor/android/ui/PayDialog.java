/*
 * Runs one purchase. start posts the order with the game's pay fields and the saved role. On
 * success it loads the returned pay URL into this web dialog and shows it. A failed order is
 * reported at once. Closing the dialog asks the server for the order's status, and both answers
 * end in report. report sets the reported flag, so the game hears one result, and later reports
 * and status checks are skipped.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkPay;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import org.json.JSONObject;

/**
 * Places an order and shows its pay page. When the page closes it asks the server whether the
 * order was paid; the game gets exactly one onPayFinished per order, with the same BRSdkPay.
 */
public class PayDialog extends WebViewDialog {
    private final BRSdkPay pay;
    /**
     * Set by the first report; a later report, or a status check on dismiss, does nothing once it
     * is true.
     */
    private boolean reported;

    public PayDialog(BRSdkPay pay) {
        // The URL starts empty; start sets the real one from the order answer before the dialog
        // shows.
        super("");
        this.pay = pay;
    }

    /**
     * Creates the order; on success the pay page shows in this dialog.
     */
    public void start() {
        BRSdkRole role = SdkConfig.getRoleInfo();
        // Without a saved role, roleId and serverId are sent as empty strings.
        boolean hasRole = BRUtils.isNotEmpty(role);
        // fmtNull turns each unset pay field into "", so every key is always sent, in this order.
        BRHashMap params = new BRHashMap()
                .put("uid", SdkConfig.getLoginResult().getData().getUser().getUid())
                .put("cpOrderId", BRUtils.fmtNull(pay.getCpOrderId(), ""))
                .put("productId", BRUtils.fmtNull(pay.getProductId(), ""))
                .put("productName", BRUtils.fmtNull(pay.getProductName(), ""))
                .put("amount", BRUtils.fmtNull(pay.getAmount(), ""))
                .put("roleId", hasRole ? BRUtils.fmtNull(role.getRoleId(), "") : "")
                .put("serverId", hasRole ? BRUtils.fmtNull(role.getServerId(), "") : "")
                .put("extra", BRUtils.fmtNull(pay.getExtra(), ""));

        BRUtils.httpPost(SdkConfig.getApiUrl("/pay/order"), params, new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                ApiResponse response = checkSuccess(body);
                JSONObject data = (JSONObject) response.getData();
                // The order id is stored on the shared BRSdkPay, so the status check and the
                // game's callback can read it.
                pay.setOrderId(data.optString("orderId"));
                setUrl(data.optString("payUrl"));
                showSafely();
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.w(e, msg);
                report(BRSdkState.failure(msg));
            }
        });
    }

    /**
     * The pay page closed: the order's status decides the result.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (reported) {
            return;
        }
        BRUtils.httpPost(SdkConfig.getApiUrl("/pay/status"), new BRHashMap("orderId", pay.getOrderId()), new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                ApiResponse response = checkSuccess(body);
                // A missing paid flag reads as false, which reports the order as unpaid.
                boolean paid = ((JSONObject) response.getData()).optBoolean("paid");
                report(paid ? BRSdkState.success("") : BRSdkState.failure(getString(R.string.welvolor_pay_unpaid)));
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.w(e, msg);
                report(BRSdkState.failure(msg));
            }
        });
    }

    /**
     * Only the first result of an order reaches the game.
     */
    private void report(BRSdkState state) {
        if (reported) {
            return;
        }
        // The flag is set before notifying, so a report reached again from inside the game's
        // callback is dropped.
        reported = true;
        SdkManager.getInstance().notifyPayEnd(state, pay);
    }
}

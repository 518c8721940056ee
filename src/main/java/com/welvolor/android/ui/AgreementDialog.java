/*
 * Shows a non-cancellable dialog with agree and refuse buttons. Agreeing posts the app identity
 * from SdkConfig to the init endpoint. On success the response data is parsed, stored in SdkConfig
 * and followed by attaching the debug view, and then init is reported as successful. Refusing, or
 * a failed request, reports init as failed to SdkManager with a message.
 */
package com.welvolor.android.ui;

import android.view.View;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.BRInitResult;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRUtils;

/**
 * The SDK's user agreement. Agreeing sends the init request; refusing ends init with a failure.
 */
public class AgreementDialog extends BaseDialog {
    public AgreementDialog() {
        setContentView(R.layout.welvolor_agreement);
        setTitleText(getString(R.string.welvolor_agreement_title));
        setMessageText(getString(R.string.welvolor_agreement_content));
        BRUtils.setDebouncedClick(findViewById(R.id.brAgree), this);
        BRUtils.setDebouncedClick(findViewById(R.id.brRefuse), this);
        // With neither back nor an outside tap closing it, the player can leave only through one
        // of the two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brAgree) {
            // Dismissed before the request, so the dialog is gone whatever the network does;
            // requestInit is static and holds no reference to this instance.
            dismiss();
            requestInit();
        } else if (v.getId() == R.id.brRefuse) {
            dismiss();
            SdkManager.getInstance().notifyInitEnd(BRSdkState.failure(getString(R.string.welvolor_agreement_refused)));
        } else {
            super.onClick(v);
        }
    }

    /**
     * On success the init result is kept and the debug ball attached when it enables debug.
     */
    private static void requestInit() {
        BRHashMap params = new BRHashMap()
                .put("appId", SdkConfig.getAppId())
                .put("appKey", SdkConfig.getAppKey())
                .put("channel", SdkConfig.getChannel())
                .put("publisher", SdkConfig.getPublisher())
                .put("platform", SdkConfig.getPlatform());
        BRUtils.httpPost(SdkConfig.getApiUrl("/init"), params, new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                // The checked response's data is mapped onto a fresh BRInitResult and stored in
                // SdkConfig before init is reported.
                BRInitResult result = BRJson.toBean(checkSuccess(body).getData(), new BRInitResult());
                SdkConfig.getInstance().setInitResult(result);
                BRUIDebug.getInstance().attach();
                SdkManager.getInstance().notifyInitEnd(BRSdkState.success(""));
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                // The listener's default failure handling runs first, then init is reported failed
                // with the same message.
                super.onFailure(e, msg);
                SdkManager.getInstance().notifyInitEnd(BRSdkState.failure(msg));
            }
        });
    }
}

/*
 * Collects a real name and an ID number and posts them, trimmed, with the logged-in uid to the
 * bind endpoint when submit is tapped. A response that passes checkSuccess goes to onResult, which
 * subclasses may override; by default it toasts and dismisses. A failed request is logged and
 * toasted without closing, so the player can correct the fields and resend.
 */
package com.welvolor.android.ui;

import android.view.View;
import android.widget.EditText;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

import org.json.JSONException;

/**
 * Binds the logged-in account to a real name and ID number. A refused binding is toasted and the
 * dialog stays open.
 */
public class BRBindIdentifyDialog extends BaseDialog {
    private final EditText realNameView;
    private final EditText idNumberView;

    public BRBindIdentifyDialog() {
        setContentView(R.layout.welvolor_bind_identify);
        realNameView = findViewById(R.id.brRealName);
        idNumberView = findViewById(R.id.brIdNumber);
        BRUtils.setDebouncedClick(findViewById(R.id.brSubmit), this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brSubmit) {
            submit();
        } else {
            super.onClick(v);
        }
    }

    private void submit() {
        BRHashMap params = new BRHashMap()
                .put("uid", SdkConfig.getLoginResult().getData().getUser().getUid())
                .put("realName", realNameView.getText().toString().trim())
                .put("idNumber", idNumberView.getText().toString().trim());
        BRUtils.httpPost(SdkConfig.getApiUrl("/bind_identify"), params, new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                // Called on the outer dialog, so a subclass's override of onResult takes effect.
                BRBindIdentifyDialog.this.onResult(checkSuccess(body));
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.w(e, msg);
                BRUtils.shortToast(msg);
            }
        });
    }

    /**
     * The server accepted the binding: tells the player and closes.
     */
    protected void onResult(ApiResponse response) throws JSONException {
        BRUtils.shortToast(getString(R.string.welvolor_bind_success));
        dismiss();
    }
}

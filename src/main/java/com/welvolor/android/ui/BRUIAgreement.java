/*
 * Shows the agreement layout retitled with the protocol texts and waits for a choice. Agree stores
 * the acceptance in BRShared and reports success to SdkManager. Refuse and the back key report
 * failure. Either path then finishes the activity.
 */
package com.welvolor.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.utils.BRShared;
import com.welvolor.android.utils.BRUtils;

/**
 * The privacy protocol screen. Agreeing is remembered; refusing (button or back) is reported.
 * Only the first choice is reported.
 */
public class BRUIAgreement extends BRActivity implements View.OnClickListener {
    /**
     * Set by the first answer, so a second click, or back pressed before finish takes effect,
     * reports nothing more.
     */
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welvolor_agreement);
        ((TextView) findViewById(R.id.brTitle)).setText(R.string.welvolor_protocol_title);
        ((TextView) findViewById(R.id.brMessage)).setText(R.string.welvolor_protocol_content);
        BRUtils.setDebouncedClick(findViewById(R.id.brAgree), this);
        BRUtils.setDebouncedClick(findViewById(R.id.brRefuse), this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brAgree) onAgree();
        else if (v.getId() == R.id.brRefuse) onRefuse();
    }

    @Override
    public void onBackPressed() {
        // Back becomes a refusal instead of calling super, so the screen cannot close without an
        // answer being reported.
        onRefuse();
    }

    private void onAgree() {
        if (answered) return;
        answered = true;
        BRShared.put(BRShared.PROTOCOL_AGREED, true);
        SdkManager.getInstance().notifyProtocolEnd(BRSdkState.success(""));
        finish();
    }

    private void onRefuse() {
        if (answered) return;
        answered = true;
        SdkManager.getInstance().notifyProtocolEnd(BRSdkState.failure(getString(R.string.welvolor_protocol_refused)));
        finish();
    }
}

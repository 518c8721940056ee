package com.welvolor.android.ui;

import android.view.View;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.WelfareInfo;
import com.welvolor.android.utils.BRUtils;

/**
 * Account panel: either the prompt to bind an identity, or the VIP account details.
 */
public class BRUIAccountInfo extends BaseDialog {
    /**
     * Prompt for a registered account that is not bound to an identity yet, with a bind button.
     */
    public BRUIAccountInfo(BRLoginResult.Account account) {
        // Both constructors share one layout. Only the texts and the bind button differ.
        setContentView(R.layout.welvolor_account_info);
        setTitleText(getString(R.string.welvolor_account_title));
        setMessageText(getString(R.string.welvolor_account_unbound));
        View bindView = findViewById(R.id.brBind);
        // The bind button is made visible only in this prompt. The VIP panel leaves it as the
        // layout has it.
        bindView.setVisibility(View.VISIBLE);
        BRUtils.setDebouncedClick(bindView, this);
    }

    /**
     * The VIP entry: the logged-in account's name and uid, with VIP service on.
     */
    public BRUIAccountInfo(WelfareInfo info) {
        setContentView(R.layout.welvolor_account_info);
        // Name and uid come from the stored login result, so a login must have happened first.
        BRLoginResult login = SdkConfig.getLoginResult();
        setTitleText(getString(R.string.welvolor_account_vip_title));
        setMessageText(getString(R.string.welvolor_account_vip,
                login.getUserInfo().getUserName(), login.getData().getUser().getUid()));
    }

    /**
     * The bind dialog replaces this one (showing it dismisses the current dialog).
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brBind) {
            new BRBindIdentifyDialog().showSafely();
        } else {
            super.onClick(v);
        }
    }
}

/*
 * Reuses the alert layout with only its positive button shown, and that button just dismisses; the
 * dialog has no listener of its own.
 */
package com.welvolor.android.ui;

import android.view.View;
import android.widget.Button;

import com.welvolor.android.R;
import com.welvolor.android.utils.BRUtils;

/**
 * Asks the player to confirm before the login opens; the caller acts in onDismiss.
 */
public class ConfirmDialog extends BaseDialog {
    public ConfirmDialog() {
        setContentView(R.layout.welvolor_alert);
        setTitleText(getString(R.string.welvolor_confirm_title));
        setMessageText(getString(R.string.welvolor_confirm_message));
        // Made visible here by hand, as AlertDialog would do through setMessage.
        findViewById(R.id.brMessage).setVisibility(View.VISIBLE);
        Button okButton = findViewById(R.id.brPositive);
        okButton.setVisibility(View.VISIBLE);
        BRUtils.setDebouncedClick(okButton, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brPositive) dismiss();
        else super.onClick(v);
    }
}

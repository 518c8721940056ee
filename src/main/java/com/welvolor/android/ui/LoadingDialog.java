package com.welvolor.android.ui;

import com.welvolor.android.R;

/**
 * Progress dialog shown while a request runs; it cannot be cancelled by the user.
 */
public class LoadingDialog extends BaseDialog {
    /**
     * Back and touches outside are both ignored, so only code can close it.
     */
    public LoadingDialog() {
        setContentView(R.layout.welvolor_loading);
        // With cancelling off, onCancel never runs, and a subclass hears of no close by the user.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}

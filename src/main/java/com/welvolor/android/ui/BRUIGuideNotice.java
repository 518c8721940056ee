package com.welvolor.android.ui;

import com.welvolor.android.R;

/**
 * Shown after the user guide: tells the player the floating ball opens the user centre. The close
 * button dismisses it.
 */
public class BRUIGuideNotice extends BaseDialog {
    /**
     * No handlers of its own; it only sets the layout.
     */
    public BRUIGuideNotice() {
        setContentView(R.layout.welvolor_guide_notice);
    }
}

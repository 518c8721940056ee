package com.welvolor.android.utils;

import com.welvolor.android.event.BRValueListener;

/**
 * Whether the user has accepted the SDK's protocol.
 */
public class PrivacyManager {
    private static final PrivacyManager instance = new PrivacyManager();

    public static PrivacyManager getInstance() {
        return instance;
    }

    /**
     * Returns whether the protocol was accepted, and hands the same answer to {@code listener}
     * when one is given.
     */
    public boolean checkAccepted(BRValueListener<Boolean> listener) {
        // Read from storage on each call, so a later acceptance shows up at once.
        boolean accepted = BRShared.getInstance().isProtocolAgreed();
        if (BRUtils.isNotEmpty(listener)) {
            // The listener gets the answer before this method returns.
            listener.onValue(accepted);
        }
        return accepted;
    }
}

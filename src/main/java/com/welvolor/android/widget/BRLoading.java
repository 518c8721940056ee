/*
 * Gives a progress bar that spins with no set end value from the moment it is built.
 */
package com.welvolor.android.widget;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinning loading indicator.
 */
public class BRLoading extends ProgressBar {
    public BRLoading(Context context) {
        super(context);
        setIndeterminate(true);
    }
}

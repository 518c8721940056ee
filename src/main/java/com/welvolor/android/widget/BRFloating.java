package com.welvolor.android.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The button inside a floating ball: its icon, which may pulse.
 */
public class BRFloating extends ImageView {
    private final ObjectAnimator pulse;

    public BRFloating(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        // With REVERSE repeat the icon goes from 1 to 0.85 and back, 800 ms each way, so a full
        // pulse takes 1.6 s.
        pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.85f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.85f));
        pulse.setDuration(800);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        // A ball pulses from the start unless its owner turns the pulse off.
        setAnimated(true);
    }

    public void setIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    /**
     * Starts or stops the icon's pulse.
     */
    public void setAnimated(boolean animated) {
        if (animated) {
            pulse.start();
        } else {
            // Cancelling leaves the scale where it stopped, so it is set back to full size.
            pulse.cancel();
            setScaleX(1f);
            setScaleY(1f);
        }
    }
}

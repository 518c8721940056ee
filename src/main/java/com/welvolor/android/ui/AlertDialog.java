package com.welvolor.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRUtils;

/**
 * Message dialog with up to two buttons. A button shows only once a listener is set for it; a
 * click dismisses the dialog and hands it to that listener. Only a button closes it.
 */
public class AlertDialog extends BaseDialog {
    private final TextView messageView;
    private final Button negativeButton;
    private final Button positiveButton;
    private BRValueListener<AlertDialog> negativeListener;
    private BRValueListener<AlertDialog> positiveListener;

    /**
     * A dialog without a title showing {@code message}.
     */
    public static AlertDialog create(String message) {
        // No title: null goes straight to setTitleText.
        return new AlertDialog(null).setMessage(message);
    }

    public AlertDialog(int titleRes) {
        this(getString(titleRes));
    }

    private AlertDialog(String title) {
        setContentView(R.layout.welvolor_alert);
        messageView = findViewById(R.id.brMessage);
        negativeButton = findViewById(R.id.brNegative);
        positiveButton = findViewById(R.id.brPositive);
        BRUtils.setDebouncedClick(negativeButton, this);
        BRUtils.setDebouncedClick(positiveButton, this);
        setTitleText(title);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The single button; it is the positive one.
     */
    public AlertDialog setButton(int textRes, BRValueListener<AlertDialog> listener) {
        return setPositiveButton(textRes, listener);
    }

    public AlertDialog setNegativeButton(int textRes, BRValueListener<AlertDialog> listener) {
        negativeListener = listener;
        bindButton(negativeButton, textRes, listener);
        return this;
    }

    public AlertDialog setPositiveButton(int textRes, BRValueListener<AlertDialog> listener) {
        positiveListener = listener;
        bindButton(positiveButton, textRes, listener);
        return this;
    }

    private static void bindButton(Button button, int textRes, BRValueListener<AlertDialog> listener) {
        button.setText(textRes);
        // A null listener hides the button, so setting null removes a button that was shown.
        button.setVisibility(BRUtils.isNotEmpty(listener) ? View.VISIBLE : View.GONE);
    }

    /**
     * Also works while the dialog is showing; an empty message hides the message line.
     */
    public AlertDialog setMessage(String message) {
        messageView.setText(BRUtils.fmtNull(message));
        messageView.setVisibility(BRUtils.isNotEmpty(message) ? View.VISIBLE : View.GONE);
        return this;
    }

    public void showDialog() {
        showSafely();
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so one set after showing is the one called.
        if (v.getId() == R.id.brNegative) {
            onButton(negativeListener);
        } else if (v.getId() == R.id.brPositive) {
            onButton(positiveListener);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Dismisses first, so a listener that opens another dialog is not closed by this one.
     */
    private void onButton(BRValueListener<AlertDialog> listener) {
        dismiss();
        // A button without a listener still closes the dialog.
        if (BRUtils.isNotEmpty(listener)) listener.onValue(this);
    }
}

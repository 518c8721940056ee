/*
 * Lazily created floating ball singleton built on the application context. It gives the ball the
 * SDK icon and, as its dialog, supplies a web view pointed at the user-centre URL from the init
 * result, with the logged-in uid and token appended as query parameters.
 */
package com.welvolor.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRFloating;

/**
 * The floating ball; a tap opens the user centre.
 */
public class BRUIFloating extends HoverBall {
    private static BRUIFloating instance;

    public static BRUIFloating getInstance() {
        // The first call creates the instance on the application context; later calls reuse it.
        if (BRUtils.isEmpty(instance)) instance = new BRUIFloating();
        return instance;
    }

    private BRUIFloating() {
        this(SdkManager.getApplication());
    }

    public BRUIFloating(Context context) {
        this(context, null);
    }

    public BRUIFloating(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BRUIFloating(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected BRFloating createBall(Context context) {
        BRFloating floating = super.createBall(context);
        Drawable drawable = context.getDrawable(R.drawable.welvolor_floating);
        floating.setIcon(drawable);
        return floating;
    }

    /**
     * The user-centre page for the logged-in account.
     */
    @Override
    protected BaseDialog getDialog() {
        BRLoginResult.User user = SdkConfig.getLoginResult().getData().getUser();
        WebViewDialog dialog = new WebViewDialog("");
        // Both init and login results must be in SdkConfig at this point; the URL is built anew
        // each time, so a later login's uid and token are used.
        dialog.setUrl(SdkConfig.getInitResult().getUserCenterUrl() + "?uid=" + user.getUid() + "&token=" + user.getToken());
        return dialog;
    }
}

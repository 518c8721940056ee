/*
 * Shows a singleton hover ball for customer service or VIP account info. Welfare info must enable
 * one of those roles and a login result must exist, or the ball stays hidden. As a message
 * listener, it makes the ball blink until a service tap opens the chat. A tap returns the chat
 * window when the service role is on, otherwise a fresh account info dialog for VIP. openChat
 * creates the chat window once and closeChat releases it.
 */
package com.welvolor.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.data.BRMessage;
import com.welvolor.android.data.WelfareInfo;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRFloating;

/**
 * Service & VIP account entry.
 */
public class BRUIService extends HoverBall implements BRValueListener<BRMessage> {
    /**
     * Built when the class is first initialised, from the application, so SdkManager must already
     * hold an application then.
     */
    static final BRUIService INSTANCE = new BRUIService();
    /**
     * As a field initialiser, this runs after the HoverBall constructor has returned, so it
     * targets the ball that constructor set up.
     */
    private final ObjectAnimator blinkAnimator = createBlinkAnimator();
    private BRUIChat chatWindow;

    public static BRUIService getInstance() {
        return INSTANCE;
    }

    public BRUIService(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAutoHide(false);
        setRotateAngle(0);
        setIdleAlpha(1);
    }

    private BRUIService() {
        this(SdkManager.getApplication());
    }

    public BRUIService(Context context) {
        this(context, null);
    }

    public BRUIService(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private ObjectAnimator createBlinkAnimator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(getBall(), "alpha", 0F, 1F);
        // Fades alpha from 0 to 1 over 500 ms and back again without end, so one full blink takes
        // 1 s until getDialog cancels it.
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.setDuration(500);
        return objectAnimator;
    }

    @Override
    public synchronized void showBall(boolean show) {
        BRLoginResult brLoginResult = SdkConfig.getLoginResult();
        // All three must hold: with show true and service enabled but no login result yet, the
        // base is told false and the ball stays hidden.
        boolean showNow = show && (hasVipRole() || hasServiceRole()) && BRUtils.isNotEmpty(brLoginResult);
        super.showBall(showNow);
    }

    @Override
    protected BRFloating createBall(Context context) {
        BRFloating ball = super.createBall(context);
        Drawable drawable = context.getDrawable(R.drawable.welvolor_customer_service);
        ball.setIcon(drawable);
        ball.setAnimated(false);
        return ball;
    }

    @Override
    protected int[] getDefaultPosition() {
        // Default position is one ball from the right edge, at the bottom of the screen.
        return new int[]{BRUtils.getScreenWidth() - ballSize, BRUtils.getScreenHeight()};
    }

    public void closeChat() {
        if (BRUtils.isNotEmpty(chatWindow)) {
            // Released before dismissal and then cleared, so openChat can build a fresh window
            // afterwards.
            chatWindow.release();
            chatWindow.dismiss();
            chatWindow = null;
        }
    }

    /**
     * A chat window is created only for special channels, and only once, until closeChat releases
     * it.
     */
    public void openChat(BRSdkRole serviceInfo) {
        boolean onlySpecial = BRUtils.isSpecialChannel();
        if (onlySpecial && BRUtils.isEmpty(chatWindow) && BRUtils.isNotEmpty(serviceInfo))
            chatWindow = new BRUIChat(serviceInfo, this);
    }

    public void blinkOnMessage(BRMessage message) {
        blinkAnimator.start();
    }

    @Override
    public void onValue(BRMessage message) {
        blinkOnMessage(message);
    }

    private boolean hasVipRole() {
        WelfareInfo welfareInfo = SdkConfig.getWelfareInfo();
        return BRUtils.isNotEmpty(welfareInfo) && welfareInfo.isVipEnabled();
    }

    private boolean hasServiceRole() {
        WelfareInfo welfareInfo = SdkConfig.getWelfareInfo();
        return BRUtils.isNotEmpty(welfareInfo) && welfareInfo.isServiceEnabled();
    }

    @Override
    protected BaseDialog getDialog() {
        // The service role wins when both roles are on. The chat window is returned as openChat
        // left it, which is null until openChat has created one.
        if (hasServiceRole()) { //connect service
            blinkAnimator.cancel();
            getBall().setAlpha(1);
            return chatWindow;
        } else if (hasVipRole()) {
            // A new account info dialog is built from the current welfare info on each tap.
            return new BRUIAccountInfo(SdkConfig.getWelfareInfo());
        } else {
            return null;
        }
    }
}

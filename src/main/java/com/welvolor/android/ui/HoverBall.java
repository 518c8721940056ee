/*
 * Shows a draggable floating ball in its own window, added through the WindowManager of the
 * activity that ActivityTracker reports as current. showBall removes any existing window and adds
 * it again at a saved or default position, but it does not add it while the bound dialog or
 * BaseDialog.currentDialog is showing. A drag moves the window by rewriting x and y in its
 * WindowManager.LayoutParams. On release, a drag slides the window to the nearer side in 200 ms
 * and tucks half the ball away, while a tap opens the dialog that the subclass returns from
 * getDialog. showBall sets screenWidth and screenHeight, onLayout sets ballWidth, and the touch
 * and snap maths read all three.
 */
package com.welvolor.android.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welvolor.android.core.ActivityTracker;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.widget.BRFloating;

/**
 * 悬浮球
 */
abstract class HoverBall extends FrameLayout implements View.OnTouchListener {
    // 边距
    private int margin = 4;
    // 侧抬角度
    private int rotateAngle = 45;
    // 静置透明度
    private float idleAlpha = 0.6f;
    // 轴向比例
    private float yRatio = 1 / 3f;
    // 自动隐藏
    private boolean autoHide = true;
    // 正在移动
    private boolean moving = false;
    // 位于左侧
    private boolean onLeftSide = true;

    // 屏幕宽度
    private int screenWidth;
    // 屏幕高度
    private int screenHeight;
    // 悬浮球尺寸
    protected int ballSize = BRUtils.dpToPx(48);

    // 悬浮球宽
    private int ballWidth;
    // 悬浮内按钮
    private BRFloating ball;
    // 当前窗体管理器
    private WindowManager windowManager;

    // 悬浮窗体参数
    private WindowManager.LayoutParams savedParams = null;
    // 窗体是否处于堆叠状态
    private boolean attached;
    // 记录按下时的 X 坐标.
    private float downRawX;
    // 记录按下时的 Y 坐标.
    private float downRawY;
    // 触摸点 X 偏移
    private float touchOffsetX;
    // 触摸点 Y 偏移
    private float touchOffsetY;
    // 吸附动画
    private ValueAnimator snapAnimator;

    /**
     * 悬浮球视图
     * @param context
     */
    public HoverBall(Context context) {
        this(context, null);
    }

    public HoverBall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 悬浮球视图
     * @param context
     */
    public HoverBall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init, and createBall through it, runs inside this constructor. A subclass override
        // therefore runs before that subclass's own field initialisers, though HoverBall's fields
        // such as ballSize are already set.
        init(context, attrs);
    }

    private HoverBall() {
        // Builds the ball on the application context from SdkManager instead of an activity.
        this(SdkManager.getApplication());
    }

    /**
     * 窗口隐藏任务
     */
    private final Runnable hideRunnable = new BRUtils.Worker() {
        @Override
        protected void onRunning() throws Throwable {
            // showBall posts this right after adding the window and removes it before taking the
            // window down. Each shown ball therefore settles against its edge and turns half
            // hidden, on the view's thread.
            snapToEdge();
        }
    };

    /**
     * 初始化控件
     * @param context
     * @param attrs
     */
    protected void init(Context context, AttributeSet attrs) {
        // Converts the 4 dp default to pixels in place, so running init twice would scale it
        // twice.
        margin = BRUtils.dpToPx(margin);
        setOnTouchListener(this);

        // 创建悬浮球按钮
        LayoutParams ballLayoutParams = new LayoutParams(ballSize, ballSize);
        LayoutParams thisLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The view wraps its content, so its window takes the size of the ballSize square added
        // next. onLayout later reads that square's side into ballWidth.
        this.setLayoutParams(thisLayoutParams);

        // 添加悬浮球按钮
        addView((ball = createBall(context)), ballLayoutParams);
    }

    /**
     * 创建悬浮球按钮
     * @return 悬浮球
     */
    protected BRFloating createBall(Context context) {
        return new BRFloating(context);
    }

    /**
     * 创建布局参数
     * @return 布局实例
     */
    protected WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable lets keys reach the activity below. Not touch modal lets touches outside
        // the ball pass through. The in-screen and no-limits flags let x and y use full-screen
        // coordinates, matching the raw MotionEvent values.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // An application window needs the activity's window token, which is why getWindowManager
        // asks the current activity. RGBA_8888 gives a translucent surface, so the faded ball
        // blends with what is behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;

        return layoutParams;
    }

    /**
     * 获取窗口管理器
     */
    protected WindowManager getWindowManager() {
        // Fetched again on every add, so the window joins whichever activity is current at that
        // moment. With no current activity this call throws, and showBall's catch logs the error.
        return (WindowManager) ActivityTracker.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 获取悬浮球
     *
     * @return
     */
    protected BRFloating getBall() {
        return ball;
    }

    /**
     * 设置显示的窗口
     */
    private BaseDialog dialog;

    public void setDialog(BaseDialog dialog) {
        // showBall will not display the ball while this dialog is showing. onTouchUp replaces the
        // dialog with getDialog's result on every tap.
        this.dialog = dialog;
    }

    /**
     * 控制显示或隐藏浮动球
     *
     * @param visible 可见性
     */
    public synchronized void showBall(boolean visible) {
        try {
            // 检查显示条件
            BRLogger.d("%s", visible);
            // A show request is dropped while either dialog is visible: the session's floating
            // flag becomes false and any current window stays as it is. A hide request skips this
            // check.
            if (visible) {
                boolean hasDialogInstance = BRUtils.isNotEmpty(dialog);
                boolean hasDialogShowing = BRUtils.isNotEmpty(BaseDialog.currentDialog);
                boolean dialogHasShown = (hasDialogInstance && dialog.isShowing());
                boolean currentDialogHasShown = (hasDialogShowing && BaseDialog.currentDialog.isShowing());

                if (dialogHasShown || currentDialogHasShown) {
                    SdkConfig.getSession().setFloatingVisible(false);
                    BRLogger.d("Control center in reality");
                    return;
                }
            }

            BRLogger.d("Floating showing: %s", visible);

            // The screen size is read again on every call, so a rotation between calls reaches the
            // snap target and the y clamp.
            screenWidth = BRUtils.getScreenWidth();
            screenHeight = BRUtils.getScreenHeight();
            // attached is true while the view sits in a window, and onTouch ignores touches while
            // it stays true.
            attached = BRUtils.isNotEmpty(getParent());

            // 已经显示了
            if (attached) {
                // 取消隐藏回调
                removeCallbacks(hideRunnable);

                // 删除视图 (保存原状态，更新失败时已保存)
                if (BRUtils.isEmpty(savedParams)) savedParams = (WindowManager.LayoutParams) getLayoutParams();
                // The live params are saved only when updateLayout has not already stored a failed
                // update, so the next add reopens at the last requested position. The
                // windowManager used here is the one kept from the previous add.
                windowManager.removeViewImmediate(this);
            }

            // 当可见时添加视图
            if (visible) {
                // 创建参数
                WindowManager.LayoutParams layoutParams = createLayoutParams();
                // Top-left gravity makes x and y plain offsets from the screen's corner, the same
                // space as getRawX and getRawY.
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

                if (BRUtils.isNotEmpty(savedParams)) {
                    // 移动到上次被删除的点 (恢复状态)
                    layoutParams.x = savedParams.x;
                    layoutParams.y = savedParams.y;
                } else {
                    // 移动到默认位置
                    int[] pos = getDefaultPosition();
                    layoutParams.x = pos[0];
                    layoutParams.y = pos[1];
                }

                // 添加到屏幕
                windowManager = getWindowManager();
                // If addView throws, savedParams is not cleared, and the next call restores the
                // same position.
                windowManager.addView(this, layoutParams);
                BRLogger.d("Floating view added");

                // 调整位置比例
                if (screenHeight * yRatio != layoutParams.y) {
                    // The y from the saved or default params is replaced by the remembered
                    // vertical fraction, which starts at one third. On a 1920 px screen the ball
                    // lands at y 640. onTouchUp updates the fraction on each release, so the
                    // relative height survives a rotation.
                    setY(screenHeight * yRatio);
                }

                // 开始隐藏计时
                post(hideRunnable);

                // 清除状态
                savedParams = null;
            }

            BRLogger.d("Hover ball operation success");
            // Clears the flag set above so touches are accepted again. If an exception skips this
            // line after a removal, attached stays true and onTouch ignores touches until a later
            // call gets here.
            attached = false;
        } catch (Throwable e) {
            // Failures are only logged, so the caller cannot tell whether the ball is showing.
            BRLogger.e(e, "Hover ball operation failed");
        }
    }

    /**
     * 视图布局
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // ballWidth is the shorter side of the laid-out view. It stands for the ball's size in the
        // snap target, the y clamp and the half-hide shift, and it stays 0 until the first layout.
        super.onLayout(changed, left, top, right, bottom);
        // 计算悬浮宽 (会变小)
        ballWidth = Math.min(getWidth(), getHeight());
    }

    /**
     * 处理手势动作
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 窗体未添加或正在堆叠状态时不响应触摸
        boolean hasParent = BRUtils.isNotEmpty(getParent());
        if (!hasParent || attached) {
            return false;
        }

        // getAction is not masked, so a second finger's pointer events carry index bits, match no
        // case and return false.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onTouchUp(event);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
        }
        return false;
    }

    /**
     * 手势按下
     *
     * @param event 触摸数据
     * @return 是否捕获动作
     */
    protected boolean onTouchDown(MotionEvent event) {
        // 获取按下坐标
        downRawX = event.getRawX();
        downRawY = event.getRawY();

        // 获取触摸点偏移量.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        // The offset between the finger and the window's corner lets a drag move the window
        // without a jump. For example, a window at x 100 touched at raw x 130 gives an offset of
        // 30, and a finger later at 330 puts the window at 300.
        touchOffsetX = downRawX - params.x;
        touchOffsetY = downRawY - params.y;

        // 重置按钮位置
        setBallState(true);
        // Together with setBallState(true), this shows the ball upright, opaque and back at the
        // window's left, undoing the half-hide shift while the finger is down.
        ball.setX(0f);

        return true;
    }

    /**
     * 手势移动
     *
     * @param event 触摸数据
     * @return 是否捕获动作
     */
    protected boolean onTouchMove(MotionEvent event) {
        float curX = event.getRawX();
        float curY = event.getRawY();

        // A 10 px dead zone applies on either axis from the down point. Smaller motions leave
        // moving false, so the release counts as a tap. Once the zone is crossed, every later move
        // follows the finger.
        if (Math.abs(curX - downRawX) > 10 || Math.abs(curY - downRawY) > 10) {
            // 移动时减去偏移量
            moveTo((curX - touchOffsetX), (curY - touchOffsetY));
        }

        return moving;
    }

    /**
     * 手势松开
     *
     * @param event 触摸数据
     * @return 是否捕获动作
     */
    protected boolean onTouchUp(MotionEvent event) {
        // The side is chosen by comparing the ball's centre with the screen's centre, using
        // integer division. Width 1080, ballWidth 144 and x 400 give 472 < 540, so the ball is on
        // the left. The y fraction is stored on every release, taps included: y 960 of 1920 gives
        // 0.5.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

        // 位于窗体左侧
        onLeftSide = (params.x + ballWidth / 2 < screenWidth / 2);
        // 记录位置百分比
        yRatio = (float) params.y / screenHeight;

        // 移动或被系统取消则隐藏
        if (moving || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A drag, or a gesture the system cancels, snaps the ball. A cancel without a drag
            // returns false.
            snapToEdge();
            return moving;
        }

        // 否则弹窗
        setDialog(getDialog());
        // A tap asks the subclass for its dialog each time and shows it if one comes back.
        if (BRUtils.isNotEmpty(dialog)) dialog.showSafely();

        return false;
    }

    /**
     * 异步移动到指定位置
     *
     * @param x 目标 X 坐标
     * @param y 目标 Y 坐标
     */
    private void moveTo(float x, float y) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();

        // Coordinates are truncated to whole pixels. The window's own params object is edited and
        // then pushed through updateLayout.
        layoutParams.x = (int) x;
        layoutParams.y = (int) y;

        updateLayout(layoutParams);
        // Marks a drag, so onTouchMove returns true and the release snaps the ball instead of
        // opening the dialog.
        moving = true;
    }

    /**
     * 紧靠边缘
     */
    private void snapToEdge() {
        // 需要移动-归位
        if (moving || isNotAtRightEdge()) {
            // 取消旧的动画
            if (BRUtils.isNotEmpty(snapAnimator)) {
                // Only one snap animator runs at a time, because each one edits the same params.
                snapAnimator.cancel();
            }

            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

            // Slides x to 0 on the left or to screenWidth - ballWidth on the right, e.g. 1080 -
            // 144 = 936. The branch without animation runs only when there was no drag and x
            // already equals the right target. A ball resting at x 0 therefore still animates,
            // from 0 to 0.
            snapAnimator = ValueAnimator.ofFloat(params.x, onLeftSide ? 0 : (screenWidth - ballWidth))
                    .setDuration(200);
            snapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float valueX = (float) animation.getAnimatedValue();

                    params.x = (int) valueX;

                    updateLayout(params);
                }
            });
            snapAnimator.addListener(new AnimatorAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the slide ends, the ball takes its idle tilt and alpha and then shifts
                    // half away.
                    animation.cancel();

                    // 恢复正常状态
                    setBallState(false);

                    // 隐藏到边缘
                    hideHalf();
                }
            });
            try {
                // If start fails, the error is only logged and the ball keeps its place and look.
                snapAnimator.start();
            } catch (Throwable e) {
                BRLogger.w(e);
            }
            // 无需移动时
        } else {
            // 侧抬角度还原
            if (ball.getRotation() != rotateAngle) {
                // On the right, the idle tilt is -rotateAngle, so this test is true there even in
                // idle state and the state is applied again. Both branches then restart the
                // half-hide.
                setBallState(false);
                // 重新开始隐藏计时
                hideHalf();
            } else {
                // 重新开始隐藏计时
                hideHalf();
            }
        }
        // y is clamped and set again right away, not after the slide. moving is then cleared, so
        // the next gesture starts as a tap.
        setY(screenHeight * yRatio);
        // 结束移动
        moving = false;
    }

    /**
     * 隐藏悬浮球一半
     */
    private void hideHalf() {
        if (autoHide) {
            // Shifts the ball by half its width toward its side: ballWidth 144 gives -72 on the
            // left and 72 on the right. With autoHide off, the ball keeps whatever translation it
            // already has.
            int tx = (onLeftSide ? -ballWidth : ballWidth) / 2;
            ball.animate().translationX(tx).setListener(new AnimatorAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.cancel();
                }
            }).start();
        }
    }

    /**
     * 更新窗体真实坐标
     *
     * @param layoutParams 窗体布局参数
     */
    private void updateLayout(WindowManager.LayoutParams layoutParams) {
        try {
            // Uses the WindowManager from the last add. On failure the params are kept, so the
            // next showBall restores them instead of the live ones.
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Throwable e) {
            // 保存状态等待下次刷新
            savedParams = layoutParams;
            BRLogger.w(e);
        }
    }

    /**
     * 设置悬浮球按钮的 Y 坐标.
     *
     * @param y Y 坐标
     */
    @Override
    public void setY(float y) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        // Overrides View.setY so that calls on this view move the window itself. A negative y
        // becomes 0. Otherwise y is capped at screenHeight - ballWidth: 1900 on a 1920 px screen
        // with ballWidth 144 becomes 1776.
        if (y < 0) {
            params.y = (int) Math.max(y, 0);
        } else {
            int height = screenHeight - ballWidth;
            params.y = (int) Math.min(y, height);
        }

        updateLayout(params);
    }

    /**
     * 获取默认位置
     *
     * @return x, y
     */
    protected int[] getDefaultPosition() {
        // Left edge, at a fifth of the height in portrait or half in landscape: a 2000 px portrait
        // screen gives y 400. showBall then replaces y with the yRatio fraction.
        int x = 0, y = screenHeight / (BRUtils.isPortrait() ? 5 : 2);
        return new int[] {x, y};
    }

    /**
     * 设置悬浮球状态
     *
     * @param state '是否为正常状态',如果为 true ,则设为正常状态;否则,根据当前位置设为移动后状态.
     */
    private void setBallState(boolean state) {
        // true gives the touched look, upright and opaque. false tilts the ball by rotateAngle,
        // positive on the left and negative on the right, and fades it to idleAlpha (45 degrees
        // and 0.6 by default).
        ball.setRotation(state
                ? 0
                : (onLeftSide ? 1 : -1) * rotateAngle);
        ball.setAlpha(state
                ? 1f
                : idleAlpha);
    }

    /**
     * 详细检查位置
     */
    private boolean isNotAtRightEdge() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        // Compares only with the right snap target, whichever side the ball is on.
        return (params.x != (screenWidth - ballWidth));
    }

    /**
     * 悬浮球是否位于左侧.
     *
     * @return 是否位于左侧.
     */
    public boolean isOnLeftSide() {
        // Starts true and changes only when a touch is released.
        return onLeftSide;
    }

    /**
     * 设置侧抬角度
     *
     * @param angle 侧抬角度
     */
    protected void setRotateAngle(int angle) {
        // Takes effect at the next setBallState(false) call.
        rotateAngle = angle;
    }

    /**
     * 设置透明度
     *
     * @param alpha 透明度
     */
    protected void setIdleAlpha(float alpha) {
        idleAlpha = alpha;
    }

    /**
     * 设置自动隐藏
     *
     * @param hide 是否隐藏
     */
    protected void setAutoHide(boolean hide) {
        // Only hideHalf checks this flag, so turning it off does not bring back a ball that is
        // already half hidden.
        autoHide = hide;
    }

    /**
     * 获取悬浮球对应的界面
     *
     * @return 窗体
     */
    protected abstract BaseDialog getDialog();

    /**
     * 空动画
     */
    private static class AnimatorAdapter implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation, boolean isReverse) {
            // The two-argument callbacks forward to the one-argument ones, so overriding
            // onAnimationEnd(Animator) catches the end whichever variant is called.
            onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}

/*
 * Reports the part of an activity's window not covered by system bars, and clamps a rectangle into
 * a bounding rectangle. getActivityVisibleRect waits for the decor view's next global layout,
 * measures once, detaches its listener and hands the result to the caller's callback. On API 30
 * and above the measurement subtracts system bar insets read through reflection. Below that level,
 * or when reflection fails or no insets are attached, it uses the view's visible display frame.
 * correctWindowRect works on a copy and leaves both arguments unchanged.
 */
package com.norriria.usrcck.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

public class WindowBoundUtils {
    
    public interface OnVisibleRectCallback {
        void onRectObtained(Rect rect);
    }
    
    /**
     * Returns at once, so the rectangle is not ready when this method returns. It arrives through
     * the callback after the next layout pass, when the decor view has a size. If no layout pass
     * ever happens, the callback is never called.
     */
    public static void getActivityVisibleRect(Activity activity, OnVisibleRectCallback callback) {
        
        final View rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleRect = new Rect();
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getVisibleRectForApi30PlusByReflection(rootView, visibleRect);
                } else {
                    rootView.getWindowVisibleDisplayFrame(visibleRect);
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener makes the callback fire only once. Left attached,
                    // every later layout pass would call it again. Below API 16 the older
                    // removeGlobalOnLayoutListener name is used.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                
                callback.onRectObtained(visibleRect);
            }
        });
    }
    
    // Reads the system bar insets via reflection; falls back to the visible display frame on any failure
    private static void getVisibleRectForApi30PlusByReflection(View rootView, Rect visibleRect) {
        try {
            Method getRootWindowInsetsMethod = View.class.getMethod("getRootWindowInsets");
            Object rootWindowInsets = getRootWindowInsetsMethod.invoke(rootView);
            
            if (rootWindowInsets == null) {
                rootView.getWindowVisibleDisplayFrame(visibleRect);
                return;
            }
            
            Class<?> typeClass = Class.forName("android.view.WindowInsets$Type");
            Method systemBarsMethod = typeClass.getMethod("systemBars");
            int systemBarsType = (Integer) systemBarsMethod.invoke(null);
            
            Method getInsetsIgnoringVisibilityMethod = rootWindowInsets.getClass().getMethod("getInsetsIgnoringVisibility", int.class);
            Object systemBarInsets = getInsetsIgnoringVisibilityMethod.invoke(rootWindowInsets, systemBarsType);
            
            Class<?> insetsClass = Class.forName("android.graphics.Insets");
            
            Method getLeftMethod = insetsClass.getMethod("getLeft");
            Method getTopMethod = insetsClass.getMethod("getTop");
            Method getRightMethod = insetsClass.getMethod("getRight");
            Method getBottomMethod = insetsClass.getMethod("getBottom");
            
            int left = (Integer) getLeftMethod.invoke(systemBarInsets);
            int top = (Integer) getTopMethod.invoke(systemBarInsets);
            int right = (Integer) getRightMethod.invoke(systemBarInsets);
            int bottom = (Integer) getBottomMethod.invoke(systemBarInsets);
            
            // Left and top are offset by the root view's position, while right and bottom come
            // from its width and height. For example, a 1080x2400 root at 0,0 with a top inset of
            // 80 and a bottom inset of 120 gives (0, 80, 1080, 2280).
            visibleRect.left = rootView.getLeft() + left;
            visibleRect.top = rootView.getTop() + top;
            visibleRect.right = rootView.getWidth() - right;
            visibleRect.bottom = rootView.getHeight() - bottom;
            
        } catch (Exception e) {
            e.printStackTrace();
            rootView.getWindowVisibleDisplayFrame(visibleRect);
        }
    }
    
    /**
     * Pulls each edge of originRect's copy inside boundRect. If clamping the right edge leaves
     * left past right, left becomes 100 less than the bound's right edge. For example, left 500
     * against a bound right of 400 gives left 300 and right 400. The bottom and top edges follow
     * the same rule.
     */
    public static Rect correctWindowRect(Rect originRect, Rect boundRect) {
        Rect correctRect = new Rect(originRect);
        
        if (correctRect.left < boundRect.left) {
            correctRect.left = boundRect.left;
        }
        if (correctRect.top < boundRect.top) {
            correctRect.top = boundRect.top;
        }
        if (correctRect.right > boundRect.right) {
            correctRect.right = boundRect.right;
            
            if (correctRect.left > correctRect.right) {
                correctRect.left = boundRect.right-100;
            }
        }
        if (correctRect.bottom > boundRect.bottom) {
            correctRect.bottom = boundRect.bottom;
            
            if (correctRect.top > correctRect.bottom) {
                correctRect.top = boundRect.bottom-100;
            }
        }
        
        return correctRect;
    }
    
}

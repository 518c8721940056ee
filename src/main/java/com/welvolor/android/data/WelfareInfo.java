/*
 * Holds three read-only welfare flags; SdkConfig keeps one instance of it in its session.
 */
package com.welvolor.android.data;

/**
 * 福利信息
 */
public class WelfareInfo {
    private boolean vipEnabled;
    private boolean serviceEnabled;
    private boolean showBall;

    public boolean isVipEnabled() { return vipEnabled; }
    public boolean isServiceEnabled() { return serviceEnabled; }
    public boolean shouldShowBall() { return showBall; }
}

/*
 * One-method callback that receives the OAID string when its lookup finishes.
 */
package com.welvolor.android.event;

/**
 * OAID回调
 */
public interface BROAIDListener {
    void onFinished(String oaid);
}

/*
 * Generic one-method callback that delivers a single value of type T.
 */
package com.welvolor.android.event;

/**
 * 单值回调
 */
public interface BRValueListener<T> {
    void onValue(T value);
}

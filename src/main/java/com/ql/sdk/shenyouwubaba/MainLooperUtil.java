/*
 * Runs a Runnable on the main thread. If the caller is already on the main thread, it runs
 * directly. Otherwise it goes through the activity's runOnUiThread while that activity is not
 * finishing, or else through a Handler on the main looper.
 */
package com.ql.sdk.shenyouwubaba;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.welvolor.android.utils.BRLogger;

public class MainLooperUtil {
    /**
     * Created on first use and shared by every later call that needs it.
     */
    private static Handler mHandler;

    /**
     * 在主线程执行 runnable，当前已在主线程时直接执行。
     * @param act       调用处 Activity
     * @param runnable  回调方法
     */
    public static void onRun(Activity act, Runnable runnable){
        if(Looper.myLooper() != Looper.getMainLooper()){
            BRLogger.d("未在主线程调用");
            if(act != null && !act.isFinishing()){
                BRLogger.d("Activity.runOnUiThread");
                act.runOnUiThread(runnable);
            }else{
                if (mHandler == null){
                    mHandler = new Handler(Looper.getMainLooper());
                }
                BRLogger.d("Handler.post");
                mHandler.post(runnable);
            }
        }else{ // 主线程无需线程切换
            BRLogger.d("主线程调用");
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}

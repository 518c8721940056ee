/*
 * Fetches welfare data for a role on a timer and acts on the result. schedule stores the role and
 * arms a delayed worker, held in task. When the worker fires, requestWelfare posts the role's
 * fields to the /kf_pop_notify API and retries the same worker every 30 s on failure. A successful
 * response becomes welfareInfo. showNext saves it in the session and opens the chat or hides the
 * ball. It then either shows an account prompt or arms the timer again with the account's welfare
 * interval and shows the ball. Because the flow reschedules itself, task stays set until
 * cancelSchedule clears it.
 */
package com.welvolor.android.ui;

import android.content.DialogInterface;

import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.WelfareInfo;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

/**
 * 福利图
 */
public class WelfareDialog extends WebViewDialog {
    // 单例
    static WelfareDialog instance;
    // 本次角色
    private BRSdkRole role = null;
    // 本次福利信息
    private WelfareInfo welfareInfo = null;
    // 延时任务
    private BRUtils.Worker task = null;

    /**
     * 单例获取
     *
     * @return
     */
    public static WelfareDialog getInstance() {
        // Created on first call without locking. The public constructor still allows other
        // instances besides this one.
        if (BRUtils.isEmpty(instance)) {
            instance = new WelfareDialog();
        }
        return instance;
    }

    /**
     * 福利信息
     */
    public WelfareDialog() {
        super("");
    }

    /**
     * 调用显示窗口方法
     */
    public void schedule(BRSdkRole role) {
        // A task already pending or running blocks new requests; only cancelSchedule resets task to
        // allow scheduling again.
        if (BRUtils.isNotEmpty(task)) {
            return;
        }

        // With welfare disabled, the role is not stored and no timer starts.
        if (SdkConfig.isWelfareEnabled()) {
            this.role = role;

            // Seconds become milliseconds, so 5 gives 5000. A negative setting stops in
            // scheduleShow.
            int showDelay = SdkConfig.getWelfareConfig().getDelaySeconds() * 1000;
            scheduleShow(showDelay);
        }
    }

    /**
     * 安排显示任务
     */
    private void scheduleShow(int showDelay) {
        // A negative delay leaves task untouched, while zero goes on to runDelayed.
        if (showDelay < 0) {
            BRLogger.d("Show welfare stopped.");
            return;
        }

        // task keeps this worker so that cancelSchedule and the failure retry can reach it.
        task = createTask();
        // Each call replaces task with a new worker, so the retry and cancelSchedule act on the
        // latest one.
        BRUtils.runDelayed(task, showDelay);
        BRLogger.d("Show welfare at " + showDelay);
    }

    /**
     * 取消显示窗口方法
     */
    public void cancelSchedule() {
        BRUtils.cancelTask(task);
        // Clearing task also stops the 30 s retry, which checks task before running again.
        task = null;
    }

    /**
     * 创建延时任务
     */
    private BRUtils.Worker createTask() {
        return new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                requestWelfare();
            }
        };
    }

    /**
     * 请求福利数据
     */
    private void requestWelfare() {
        String url = SdkConfig.getApiUrl("/kf_pop_notify");
        // requestWelfare needs role set by schedule; with a null role these getters throw inside
        // the delayed worker.
        BRHashMap p = new BRHashMap()
                // 角色性别
                .put("sex", role.getGender().value())
                // 角色 ID
                .put("roleId", role.getRoleId())
                // 角色名称
                .put("roleName", role.getRoleName())
                // 当前等级
                .put("roleLevel", role.getRoleLevel())
                // VIP 等级
                .put("roleVip", role.getVipLevel())
                // 区服 ID.
                .put("serverId", role.getServerId())
                // 区服名称.
                .put("serverName", role.getServerName())
                // 游戏货币余额
                .put("balance", role.getBalance())
                // 当前角色战力
                .put("fightingCapacity", role.getRolePower())
                // 当前所属帮派 ID.
                .put("partyId", role.getPartyId())
                // 当前所属帮派
                .put("partyName", role.getPartyName())
                // 转生等级
                .put("reincarnation", role.getReincarnation())
                // 所属职业
                .put("profession", role.getProfession())
                // 角色创建时间
                .put("createTime", role.getCreateTime())
                // 事件类型
                .put("uploadType", role.getRoleEvent().value());

        // On failure, the same worker runs again after 30 000 ms as long as task is set. On
        // success, the response data is copied into a new WelfareInfo, and showNext decides what
        // to show.
        BRUtils.httpPost(url, p, new BRHttpListener() {
            @Override
            protected void onFailure(Throwable e, String msg) {
                // 30s 重新请求 (cancelSchedule 之后不再请求)
                if (BRUtils.isNotEmpty(task)) BRUtils.runDelayed(task, 1000L * 30);
                BRLogger.e(e, msg);
            }

            @Override
            protected void onSuccess(String bodyData) throws Throwable {
                ApiResponse data = checkSuccess(bodyData);
                welfareInfo = new WelfareInfo();
                BRJson.toBean(data.getData(), welfareInfo);

                showNext();
            }
        });
    }

    /**
     * 显示下一个新窗口
     */
    public void showNext() {
        // 检查当前窗口
        if (BRUtils.isNotEmpty(BaseDialog.currentDialog) && BaseDialog.currentDialog.isShowing()) {
            // 阻塞窗口待关闭后显示
            BRLogger.d("Show welfare at dialog dismiss");
            // welfareInfo is kept and no new timer is set here, so only a later showNext call can
            // show it.
            return;
        }

        // 检查窗口数据
        if (BRUtils.isEmpty(welfareInfo)) {
            // 福利不可显示，取消线程
            BRLogger.d("Show welfare showed.");
            // The cycle also ends here, because no timer is armed again.
            return;
        }

        // 记录福利信息
        SdkConfig.getSession().setWelfareInfo(welfareInfo);

        // The session receives the info before the choice between chat and ball.
        if (welfareInfo.shouldShowBall()) {
            // 显示福利悬浮球
            BRUIService.getInstance().openChat(role);
        } else {
            BRUIService.getInstance().showBall(false);
        }

        // Cleared so that calling showNext again returns at the check above instead of applying
        // the same info twice.
        welfareInfo = null;

        // 满足账号条件时，弹出账号提示框
        if (SdkConfig.getAccount().isRegistered() && SdkConfig.getAccount().needsBindPrompt()) {
            // Registered accounts that need a bind prompt get the account dialog first. Its
            // dismissal arms the timer again with the configured delay, and showBall(true) is not
            // called in this branch.
            new BRUIAccountInfo(SdkConfig.getAccount()) {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    scheduleShow(SdkConfig.getWelfareConfig().getDelaySeconds() * 1000);
                }
            }.showSafely();
        } else {
            // 安排下一个任务
            scheduleShow(SdkConfig.getAccount().getWelfareInterval());

            // 显示悬浮球
            BRUIService.getInstance().showBall(true);
        }
    }
}

package com.welvolor.android.ui;

import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.bean.BRSdkState;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;

/**
 * Reports a role to the server while showing as a loading dialog, then tells the game the result
 * through onUpRoleFinished.
 */
public class RoleDialog extends LoadingDialog {
    private final BRSdkRole role;

    /**
     * Being a LoadingDialog, the user cannot close it; only the server's answer does.
     */
    public RoleDialog(BRSdkRole role) {
        this.role = role;
    }

    /**
     * Shows the loading and sends the report.
     */
    @Override
    public void show() {
        super.show();
        // Each show sends the report again.
        report();
    }

    private void report() {
        // A field the game left unset is sent as "" rather than "null".
        BRHashMap params = new BRHashMap()
                .put("uid", SdkConfig.getLoginResult().getData().getUser().getUid())
                .put("roleId", BRUtils.fmtNull(role.getRoleId(), ""))
                .put("roleName", BRUtils.fmtNull(role.getRoleName(), ""))
                .put("roleLevel", BRUtils.fmtNull(role.getRoleLevel(), ""))
                .put("vipLevel", BRUtils.fmtNull(role.getVipLevel(), ""))
                .put("serverId", BRUtils.fmtNull(role.getServerId(), ""))
                .put("serverName", BRUtils.fmtNull(role.getServerName(), ""))
                .put("balance", BRUtils.fmtNull(role.getBalance(), ""))
                .put("rolePower", BRUtils.fmtNull(role.getRolePower(), ""))
                .put("partyId", BRUtils.fmtNull(role.getPartyId(), ""))
                .put("partyName", BRUtils.fmtNull(role.getPartyName(), ""))
                .put("reincarnation", BRUtils.fmtNull(role.getReincarnation(), ""))
                .put("profession", BRUtils.fmtNull(role.getProfession(), ""))
                .put("createTime", role.getCreateTime())
                .put("gender", role.getGender().value())
                .put("roleEvent", role.getRoleEvent().value());

        BRUtils.httpPost(SdkConfig.getApiUrl("/role"), params, new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                checkSuccess(body);
                // The role is kept before the game hears of it, so its listener can read it back.
                SdkConfig.getInstance().setRoleInfo(role);
                // Closed before the game is told, on success and on failure alike.
                RoleDialog.this.dismiss();
                SdkManager.getInstance().notifyUpRoleEnd(BRSdkState.success(""), role);
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.w(e, msg);
                RoleDialog.this.dismiss();
                // The game gets its role back on failure too.
                SdkManager.getInstance().notifyUpRoleEnd(BRSdkState.failure(msg), role);
            }
        });
    }
}

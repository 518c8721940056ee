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

    public RoleDialog(BRSdkRole role) {
        this.role = role;
    }

    /**
     * Shows the loading and sends the report.
     */
    @Override
    public void show() {
        super.show();
        report();
    }

    private void report() {
        BRHashMap params = new BRHashMap()
                .put("uid", SdkConfig.getLoginResult().getData().getUser().getUid())
                .put("roleId", text(role.getRoleId()))
                .put("roleName", text(role.getRoleName()))
                .put("roleLevel", text(role.getRoleLevel()))
                .put("vipLevel", text(role.getVipLevel()))
                .put("serverId", text(role.getServerId()))
                .put("serverName", text(role.getServerName()))
                .put("balance", text(role.getBalance()))
                .put("rolePower", text(role.getRolePower()))
                .put("partyId", text(role.getPartyId()))
                .put("partyName", text(role.getPartyName()))
                .put("reincarnation", text(role.getReincarnation()))
                .put("profession", text(role.getProfession()))
                .put("createTime", role.getCreateTime())
                .put("gender", role.getGender().value())
                .put("roleEvent", role.getRoleEvent().value());

        BRUtils.httpPost(SdkConfig.getApiUrl("/role"), params, new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                checkSuccess(body);
                // The role is kept before the game hears of it, so its listener can read it back.
                SdkConfig.getInstance().setRoleInfo(role);
                RoleDialog.this.dismiss();
                SdkManager.getInstance().notifyUpRoleEnd(BRSdkState.success(""), role);
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.w(e, msg);
                RoleDialog.this.dismiss();
                SdkManager.getInstance().notifyUpRoleEnd(BRSdkState.failure(msg), role);
            }
        });
    }

    /**
     * A field the game left unset is sent as "" rather than "null".
     */
    private static String text(String value) {
        return BRUtils.fmtNull(value, "");
    }
}

/*
 * Checks role reporting. Before login, onUpRole only shows a toast and sends nothing. After login,
 * a create role is posted to /api/role with the user's uid, reported as success and kept as
 * SdkConfig's role info. A role the server refuses is reported as a failure and leaves the kept
 * role unchanged. Because it is not a create event, it also triggers a welfare request, which is
 * refused too and is sent again after 30 seconds.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.utils.BRUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RoleDialogTest {
    @Test
    public void roleIsReportedOnlyAfterLoginAndARefusedOneIsNotKept() {
        TestSdk sdk = TestSdk.start();
        try {
            BRSdkRole role = new BRSdkRole().setRoleId("r1").setRoleName("Hero").setServerId("s1")
                    .setRoleLevel("7").setRoleEvent(BRSdkRole.Event.create);
            BRSdkApi.getInstance().onUpRole(role);
            TestSdk.waitFor("toast", () -> RuntimeEnvironment.getApplication()
                    .getString(R.string.welvolor_not_login).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(sdk.events.isEmpty());
            // No /api/role request was made before login; the refusal is local.
            assertTrue(sdk.server.requests("/api/role").isEmpty());

            sdk.init();
            sdk.login("roleuser", "pw");
            BRSdkApi.getInstance().onUpRole(role);
            assertEquals("onUpRoleFinished success  r1", sdk.waitEvent("onUpRoleFinished"));
            // The very role object passed in is kept once the server accepts it.
            assertSame(role, SdkConfig.getRoleInfo());
            java.util.Map<String, String> sent = sdk.server.requests("/api/role").get(0);
            assertEquals("Hero", sent.get("roleName"));
            assertEquals("7", sent.get("roleLevel"));
            assertEquals("create", sent.get("roleEvent"));
            // The request is tied to the logged-in user through its uid.
            assertEquals(SdkConfig.getLoginResult().getData().getUser().getUid(), sent.get("uid"));

            // Refused: not kept. Not a create event, so it also goes to welfare, whose refused
            // request is retried after 30 s.
            sdk.events.clear();
            // An empty role id is what the server refuses here.
            BRSdkApi.getInstance().onUpRole(new BRSdkRole().setRoleId("").setServerId("s1"));
            // The server's refusal reaches the game as the failure's message, on the main thread.
            assertEquals("onUpRoleFinished failure roleId and serverId are required ", sdk.waitEvent("onUpRoleFinished"));
            // The refused role did not replace the one kept earlier.
            assertSame(role, SdkConfig.getRoleInfo());
            TestSdk.waitFor("welfare", () -> sdk.server.requests("/api/kf_pop_notify").size() == 1);
            // Waits until OkHttp has no running calls, so the refused welfare answer has been
            // handled and its retry scheduled before the clock is moved.
            TestSdk.waitFor("answer", () -> BRUtils.getOkHttp().dispatcher().runningCallsCount() == 0);
            // 29 seconds is one short of the 30 s retry delay, so the count must still be one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertEquals(1, sdk.server.requests("/api/kf_pop_notify").size());
            TestSdk.waitFor("retry", () -> sdk.server.requests("/api/kf_pop_notify").size() == 2);
        } finally {
            sdk.stop();
        }
    }
}

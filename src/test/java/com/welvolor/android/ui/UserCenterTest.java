/*
 * Exercises the floating ball and the user-centre page it opens. Dragging to x 250 and releasing
 * makes the ball snap to the right edge. A tap with no movement opens WebViewDialog on the
 * user_center URL with uid and token, and the ball is hidden while the page shows. The page's
 * JavaScript bridge methods are then called directly: a password change updates the stored record,
 * copy fills the clipboard, jumpAPPBox launches the box package, bindIdentifyJS opens the identity
 * dialog whose submit posts to /api/bind_identify, and changeAccountJS closes the page.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    @Test
    public void ballSnapsAndOpensTheUserCentreWhoseBridgeActsOnTheAccount() {
        TestSdk sdk = TestSdk.start();
        try {
            // Gives the server a box package of com.box, which jumpAPPBox later launches.
            sdk.server.setBox("com.box", "");
            sdk.init();
            sdk.login("bob", "pw");
            BRUIFloating ball = BRUIFloating.getInstance();
            TestSdk.waitFor("ball", () -> ball.getParent() != null);
            // Down at x 5, move to 250, up at 250: a drag, which ends with the ball snapping to an
            // edge.
            touch(ball, MotionEvent.ACTION_DOWN, 5);
            touch(ball, MotionEvent.ACTION_MOVE, 250);
            touch(ball, MotionEvent.ACTION_UP, 250);
            // Snapped right means the window x equals screen width minus the ball's own width.
            TestSdk.waitFor("snap right", () -> ((WindowManager.LayoutParams) ball.getLayoutParams()).x
                    == BRUtils.getScreenWidth() - ball.getWidth());

            WebViewDialog page = open(ball);
            BRLoginResult.User user = SdkConfig.getLoginResult().getData().getUser();
            assertEquals(sdk.server.getBaseUrl() + "/user_center?uid=" + user.getUid() + "&token=" + user.getToken(),
                    shadowOf(page.webView).getLastLoadedUrl());
            // The ball is detached while the page is open.
            assertNull(ball.getParent());

            page.onPwdChangeJS("pw", "new");
            // The bridge's password change rewrites the stored password as BRNative.e of the new
            // value.
            assertEquals(BRNative.e("new"), LocalDatabase.getLatestRecord().password);
            page.copyTextJS("abc");
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied.", ShadowToast.getTextOfLatestToast());
            page.jumpAPPBox();
            assertEquals("com.box", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
            page.closeWebViewJS();
            // Closing through the bridge also puts the ball back.
            TestSdk.waitFor("ball back", () -> !page.isShowing() && ball.getParent() != null);

            open(ball).bindIdentifyJS();
            BRBindIdentifyDialog bind = TestSdk.waitDialog(BRBindIdentifyDialog.class);
            ((TextView) bind.findViewById(R.id.brRealName)).setText("Li Lei");
            ((TextView) bind.findViewById(R.id.brIdNumber)).setText("11010519491231002X");
            TestSdk.click(bind, R.id.brSubmit);
            TestSdk.waitFor("bound", () -> !bind.isShowing());
            Map<String, String> sent = sdk.server.requests("/api/bind_identify").get(0);
            // The bind request carries the user's uid with both fields exactly as typed.
            assertEquals(user.getUid() + " Li Lei 11010519491231002X", sent.get("uid") + " " + sent.get("realName") + " " + sent.get("idNumber"));
            assertEquals("Your identity is bound.", ShadowToast.getTextOfLatestToast());

            // The ball returns after binding, so it can open the page again.
            TestSdk.waitFor("ball", () -> ball.getParent() != null);
            WebViewDialog last = open(ball);
            last.changeAccountJS();
            TestSdk.waitFor("closed", () -> true);
            // changeAccountJS leaves the page closed.
            assertFalse(last.isShowing());
        } finally {
            sdk.stop();
        }
    }

    private static WebViewDialog open(BRUIFloating ball) {
        // Down and up at the same x with no move in between count as a tap, which opens the page.
        touch(ball, MotionEvent.ACTION_DOWN, 300);
        touch(ball, MotionEvent.ACTION_UP, 300);
        return TestSdk.waitDialog(WebViewDialog.class);
    }

    private static void touch(BRUIFloating ball, int action, float x) {
        // Down and event times are both 0, y is fixed at 300 and meta state is 0; only the action
        // and x vary.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 300, 0));
    }
}

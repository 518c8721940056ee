/*
 * Checks that an init whose server options turn debug on attaches the debug ball at the top-left
 * corner. Tapping the ball opens a panel that lists logged calls and events in order, including
 * those made before init. The protocol is stored as agreed first, so onProtocol ends at once and
 * its event is logged before init.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.utils.BRShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DebugBallTest {
    @Test
    public void debugInitAttachesTheBallWhichShowsEveryEntryInOrder() {
        TestSdk sdk = TestSdk.start();
        try {
            sdk.server.setInitOptions(true, false);
            BRShared.put(BRShared.PROTOCOL_AGREED, true);
            BRSdkApi.getInstance().onProtocol();
            sdk.waitEvent("onProtocolEnd");
            BRSdkApi.getInstance().onInit(TestSdk.APP_ID, TestSdk.APP_KEY);
            TestSdk.click(TestSdk.waitDialog(AgreementDialog.class), R.id.brAgree);
            sdk.waitEvent("onInitFinished success");
            BRUIDebug ball = BRUIDebug.getInstance();
            // Debug came from the server's init options, so the ball is attached once init has
            // succeeded.
            assertNotNull(ball.getParent());
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) ball.getLayoutParams();
            assertEquals(Gravity.LEFT | Gravity.TOP, at.gravity);
            assertEquals(0, at.x);
            assertEquals(0, at.y);

            BRSdkApi.getInstance().onProtocol();
            // Three events: the first protocol end, the init end and this second protocol end.
            TestSdk.waitFor("the later protocol event", () -> sdk.events.size() == 3);
            // The ball sits at 0,0, so a press and release at the origin tap it.
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            TestSdk.waitFor("panel", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Each line keeps only its second and third words, so "T event onProtocolEnd rest"
            // becomes "event onProtocolEnd"; a line that does not match stays whole.
            String[] lines = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .replaceAll("(?m)^\\S+ (\\w+ \\w+).*$", "$1").split("\n");
            // The devtool's header, then the two calls and the event logged before init, in order,
            // then the init call; the later ones follow.
            assertEquals(10, lines.length);
            assertEquals("code Extend,code BRSDK,code Channel", String.join(",", Arrays.copyOf(lines, 3)));
            assertEquals("event onProtocolEnd", lines[5]);
            // Index 6 is the init call, so its event follows at 7, after the earlier entries at 3
            // to 5.
            assertEquals("event onInitEnd", lines[7]);
            // Index 8 is the second onProtocol call and 9 its event.
            assertEquals("event onProtocolEnd", lines[9]);
        } finally {
            sdk.stop();
        }
    }
}

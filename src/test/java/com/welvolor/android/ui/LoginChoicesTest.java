/*
 * Drives one SDK run through a login that needs confirmation, then the platform chooser, then the
 * user guide. Each step is checked against the fake server's recorded requests and the events the
 * SDK reports. The steps form one sequence in which each login relies on state left by the one
 * before it: the saved account record, the guide already seen for key g1, and whether the floating
 * ball is attached. They cannot be reordered or split apart. logins counts success events, and tap
 * paces the clicks on the guide images.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.utils.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginChoicesTest {
    @Test
    public void confirmThenPlatformChooserThenGuideShownOncePerKey() {
        TestSdk sdk = TestSdk.start();
        try {
            sdk.server.setInitOptions(false, true);
            sdk.server.setPlatforms("google", "facebook");
            // Guide key g1 with two images; the later requests for /guide/1.png and /guide/2.png
            // show that each image is fetched by its own path.
            sdk.server.setGuide("g1", 2);
            sdk.init();
            // A saved record gives the chooser's brLogin button an account to log in with, so no
            // credentials are typed anywhere in this run.
            LocalDatabase.saveRecord("u0", "bob", BRNative.e("pw"));
            BRSdkApi.getInstance().onLogin();
            ConfirmDialog confirm = TestSdk.waitDialog(ConfirmDialog.class);
            // A second login while the first is being confirmed is refused.
            BRSdkApi.getInstance().onLogin();
            TestSdk.waitFor("repeat toast", () -> "Login is already in progress.".equals(ShadowToast.getTextOfLatestToast()));
            // The refused second login opened no dialog of its own: the confirm dialog is still
            // the latest one.
            assertSame(confirm, ShadowDialog.getLatestDialog());
            assertTrue(confirm.isShowing());
            TestSdk.click(confirm, R.id.brPositive);

            BRUIPlatforms chooser = TestSdk.waitDialog(BRUIPlatforms.class);
            assertEquals(View.VISIBLE, chooser.findViewById(R.id.brGoogle).getVisibility());
            assertEquals(View.VISIBLE, chooser.findViewById(R.id.brFacebook).getVisibility());
            TestSdk.click(chooser, R.id.brFacebook);
            // Facebook only shows a toast and leaves the chooser open, so the Google click below
            // still reaches it.
            assertEquals("Not supported yet.", ShadowToast.getTextOfLatestToast());
            // Google hides the chooser behind its login screen; closing that brings the chooser back.
            TestSdk.click(chooser, R.id.brGoogle);
            assertFalse(chooser.isShowing());
            // Robolectric records started activities instead of launching them, so the Google
            // screen is built by hand from the recorded intent.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<BRUIPlatforms.GoogleLogin> google = Robolectric.buildActivity(BRUIPlatforms.GoogleLogin.class, intent).setup();
            assertEquals("Signing in…", ((TextView) google.get().findViewById(R.id.brMessage)).getText().toString());
            // Destroying the activity stands for leaving the Google screen; the next assertion
            // shows the chooser is shown again.
            google.destroy();
            assertTrue(chooser.isShowing());
            // The first onLogin of a run logs the saved account in at once.
            TestSdk.click(chooser, R.id.brLogin);

            // One image a tap, then the notice on the ball.
            UserGuideDialog guide = TestSdk.waitDialog(UserGuideDialog.class);
            assertEquals(1, logins(sdk));
            // Only the first image has been fetched; the second is requested after the first tap,
            // which is why the next check waits for it.
            assertEquals(0, sdk.server.requests("/guide/2.png").size());
            tap(guide);
            TestSdk.waitFor("second image", () -> sdk.server.requests("/guide/2.png").size() == 1);
            tap(guide);
            BRUIGuideNotice notice = TestSdk.waitDialog(BRUIGuideNotice.class);
            // The second tap on the last of the two images closes the guide and opens the notice;
            // the ball stays detached until the notice is closed.
            assertFalse(guide.isShowing());
            BRUIFloating ball = BRUIFloating.getInstance();
            assertNull(ball.getParent());
            TestSdk.click(notice, R.id.brClose);
            TestSdk.waitFor("ball after the notice", () -> ball.getParent() != null);

            // The next login (the saved account, through the chooser) skips the images.
            SdkManager.getPlatform().doLogin(true);
            TestSdk.click(TestSdk.waitDialog(BRUIPlatforms.class), R.id.brLogin);
            TestSdk.waitFor("second login", () -> logins(sdk) == 2);
            // A new notice appears for this login even though its images are skipped.
            assertNotSame(notice, TestSdk.waitDialog(BRUIGuideNotice.class));
            // Still one request for the first image across both logins: the images were shown once
            // for key g1.
            assertEquals(1, sdk.server.requests("/guide/1.png").size());

            // Without a guide, the chooser closes on the account's quick login and the ball is back.
            sdk.server.setGuide("g1", 0);
            SdkManager.getPlatform().doLogin(true);
            BRUIPlatforms again = TestSdk.waitDialog(BRUIPlatforms.class);
            TestSdk.click(again, R.id.brLogin);
            TestSdk.waitFor("third login", () -> logins(sdk) == 3);
            assertFalse(again.isShowing());
            TestSdk.waitFor("ball", () -> ball.getParent() != null);

            // Back on the chooser ends that login with one failure; nothing before it reported one.
            SdkManager.getPlatform().doLogin(false);
            // The back key is sent straight to the dialog's onKeyDown rather than through a
            // window.
            TestSdk.waitDialog(BRUIPlatforms.class).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            TestSdk.waitFor("cancel", () -> sdk.find("onLoginFinished failure") != null);
            // Running the main looper dry lets any late event arrive before the total is counted.
            shadowOf(Looper.getMainLooper()).idle();
            // Four events are three successes plus the single cancel failure, so no failure was
            // reported earlier in the run.
            assertEquals(4, sdk.events.stream().filter(e -> e.startsWith("onLoginFinished")).count());
            assertEquals("onLoginFinished failure The login was cancelled. ", sdk.find("onLoginFinished failure"));
        } finally {
            sdk.stop();
        }
    }

    /**
     * Matches only the onLoginFinished success prefix, so the cancel failure is not counted.
     */
    private static long logins(TestSdk sdk) {
        return sdk.events.stream().filter(e -> e.startsWith("onLoginFinished success")).count();
    }

    private static void tap(UserGuideDialog guide) {
        // Advances the main looper clock by 600 ms before the click, so delayed main-thread work
        // queued since the previous tap has run before the next one lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSdk.click(guide, R.id.brImage);
    }
}

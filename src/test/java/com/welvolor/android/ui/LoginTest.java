/*
 * Walks through the password login dialog against the fake server. A wrong password keeps the
 * dialog open with no event and no login. The right password reports success, stores the account
 * locally and shows the floating ball. The test then checks the two ways back in with the stored
 * account: doLogin(true) logs in with no dialog, while doLogin(false) lists the account in the
 * dialog's brLibrary row. type always fills in the account bob, and logins counts success events.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.core.SdkManager;
import com.welvolor.android.data.BRLoginResult;
import com.welvolor.android.utils.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void dialogLoginSavesTheAccountShowsTheBallAndTheSavedAccountLogsInAgain() {
        TestSdk sdk = TestSdk.start();
        try {
            // The account exists only on the fake server, so the first login must go through the
            // dialog.
            sdk.server.addAccount("bob", BRNative.e("pw"));
            BRSdkApi.getInstance().onInit(TestSdk.APP_ID, TestSdk.APP_KEY);
            // Called before the init info is there: login waits for it.
            BRSdkApi.getInstance().onLogin();
            // The agreement dialog has to be accepted before the login dialog appears.
            TestSdk.click(TestSdk.waitDialog(AgreementDialog.class), R.id.brAgree);
            LoginDialog dialog = TestSdk.waitDialog(LoginDialog.class);
            // The saved-account row is hidden because nothing has been stored locally yet.
            assertEquals(View.GONE, dialog.findViewById(R.id.brLibrary).getVisibility());

            type(dialog, "bad");
            TestSdk.waitFor("wrong password", () -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(dialog.isShowing());
            // A wrong password reports nothing to the game; only the toast shows it.
            assertNull(sdk.find("onLoginFinished"));
            assertFalse(SdkConfig.isLoggedIn());

            type(dialog, "pw");
            String event = sdk.waitEvent("onLoginFinished");
            BRLoginResult.User user = SdkConfig.getLoginResult().getData().getUser();
            // The event holds uid and account after the status; the double space comes from an
            // empty field between them.
            assertEquals("onLoginFinished success  " + user.getUid() + " bob", event);
            assertFalse(dialog.isShowing());
            LocalDatabase.AccountRecord record = LocalDatabase.getLatestRecord();
            // The stored record keeps uid, account and the password in its BRNative.e form.
            assertEquals(user.getUid() + " bob " + BRNative.e("pw"), record.userId + " " + record.account + " " + record.password);
            TestSdk.waitFor("floating ball", () -> BRUIFloating.getInstance().getParent() != null);

            // A forced login goes straight in with the saved account.
            SdkManager.getPlatform().doLogin(true);
            TestSdk.waitFor("quick login", () -> logins(sdk) == 2);
            assertFalse(BaseDialog.currentDialog.isShowing());
            // Index 2 is the third /api/login request: wrong password, right password, then this
            // forced login sending the stored value.
            assertEquals(BRNative.e("pw"), sdk.server.requests("/api/login").get(2).get("password"));

            // Otherwise the dialog offers it.
            SdkManager.getPlatform().doLogin(false);
            LoginDialog offer = TestSdk.waitDialog(LoginDialog.class);
            ViewGroup library = offer.findViewById(R.id.brLibrary);
            assertEquals(View.VISIBLE, library.getVisibility());
            // The row's first child is the account saved by the dialog login.
            assertEquals("bob", ((TextView) library.getChildAt(0)).getText().toString());
            library.getChildAt(0).performClick();
            TestSdk.waitFor("library login", () -> logins(sdk) == 3);
        } finally {
            sdk.stop();
        }
    }

    private static void type(LoginDialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.brAccount)).setText("bob");
        ((TextView) dialog.findViewById(R.id.brPassword)).setText(password);
        TestSdk.click(dialog, R.id.brLogin);
    }

    private static long logins(TestSdk sdk) {
        return sdk.events.stream().filter(e -> e.startsWith("onLoginFinished success")).count();
    }
}

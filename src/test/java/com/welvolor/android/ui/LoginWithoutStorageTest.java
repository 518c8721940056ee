package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvolor.android.TestSdk;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A class of its own: the account store is opened once a JVM, on its first use.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWithoutStorageTest {
    @Test
    public void loginSucceedsWithoutRememberingWhenTheAccountStoreCannotBeOpened() {
        TestSdk sdk = TestSdk.start();
        try {
            sdk.init();
            // A folder stands where the store's file goes.
            assertTrue(new File(BRUtils.getCacheDir(), "user").mkdirs());
            sdk.login("bob", "pw");
            // 23 is the length of "onLoginFinished success"; the uid and name after it are not
            // checked.
            assertEquals("onLoginFinished success", sdk.find("onLoginFinished").substring(0, 23));
            assertTrue(SdkConfig.isLoggedIn());
            // The login worked, but nothing was saved.
            assertNull(LocalDatabase.getLatestRecord());
        } finally {
            sdk.stop();
        }
    }
}

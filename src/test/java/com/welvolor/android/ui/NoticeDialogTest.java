/*
 * Checks that logging out shows the notice dialog, whose HTML body carries one inline image. Once
 * loaded, that image is sized to the text view's content width. The test also checks that the
 * welfare request scheduled by the earlier role update is never sent after the logout.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NoticeDialogTest {
    @Test
    public void logoutCancelsWelfareAndShowsTheNoticeWithItsImage() {
        TestSdk sdk = TestSdk.start();
        try {
            sdk.init();
            sdk.login("noticer", "pw");
            // Not a create event: the welfare request is scheduled, then dropped by the logout.
            BRSdkApi.getInstance().onUpRole(new BRSdkRole().setRoleId("r1").setServerId("s1"));
            BRSdkApi.getInstance().onLogout();
            NoticeDialog notice = TestSdk.waitDialog(NoticeDialog.class);
            TextView text = notice.findViewById(R.id.brMessage);
            // The notice text arrives asynchronously, so the title and spans are read only after
            // the body shows up.
            TestSdk.waitFor("notice", () -> text.getText().toString().startsWith("Welcome to the game!"));
            assertEquals("Notice", ((TextView) notice.findViewById(R.id.brTitle)).getText().toString());
            Spanned html = (Spanned) text.getText();
            ImageSpan[] images = html.getSpans(0, html.length(), ImageSpan.class);
            assertEquals(1, images.length);
            // The loaded 8x8 image sizes the span to the text's width.
            int width = text.getMeasuredWidth() - text.getPaddingLeft() - text.getPaddingRight();
            assertTrue(width > 0);
            // Waits because the image loads after the text is set; the span's drawable gets its
            // final bounds only then.
            TestSdk.waitFor("image", () -> new Rect(0, 0, width, width).equals(images[0].getDrawable().getBounds()));

            // After five seconds of main-looper time, /api/kf_pop_notify still has no request, so
            // the welfare call scheduled by onUpRole did not run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(sdk.server.requests("/api/kf_pop_notify").isEmpty());
        } finally {
            sdk.stop();
        }
    }
}

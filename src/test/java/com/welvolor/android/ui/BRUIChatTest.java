/*
 * Exercises the customer-service chat on the special channel. The test sets that channel up with a
 * temporary apk whose zip comment carries the channel and with a channel config that names a
 * publisher. After init, login and a role update the service ball attaches, and tapping it opens
 * the chat. A sent message gets a server reply that makes the ball blink, and messages are stored
 * locally in order. Once the chat is closed its window drops replies, and the next welfare round
 * opens a new window that shows the stored history while the ball stays steady.
 */
package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.BRMessage;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BRUIChatTest {
    @Test
    public void onTheSpecialChannelTheServiceBallOpensTheChatWhoseRepliesBlinkItUntilReleased() throws Exception {
        TestSdk sdk = TestSdk.start();
        try {
            // The special channel: the apk's channel and the channel config's publisher.
            File apk = File.createTempFile("game", ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.setComment(" yxchannelmain\n");
            }
            // Points the app's source apk at the temporary file, so the zip comment written above
            // is what the SDK finds there.
            RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getAbsolutePath();
            SdkConfig.getInstance().loadChannelConfig("{\"Publisher\": \"sampleCo\"}");
            sdk.server.setWelfare(false, true, true);
            sdk.server.setWelfareInterval(5000);
            sdk.server.addAccount("chatter", BRNative.e("pw"));
            sdk.init();
            sdk.login("chatter", "pw");
            // This role id is what the chat request carries, as the kf_send check below shows.
            BRSdkApi.getInstance().onUpRole(new BRSdkRole().setRoleId("r1").setServerId("s1"));
            BRUIService ball = BRUIService.getInstance();
            TestSdk.waitFor("service ball", () -> ball.getParent() != null);

            TestSdk.tap(ball);
            BRUIChat chat = TestSdk.waitDialog(BRUIChat.class);
            send(chat, "hello");
            // The reply arrives later; a blink shows up as the ball's alpha dropping below 1.
            TestSdk.waitFor("blink", () -> ball.getBall().getAlpha() < 1);
            ViewGroup messages = chat.findViewById(R.id.brMessages);
            // Child 0 is the player's message and child 1 the server's reply.
            assertEquals("We received your message: hello", ((TextView) messages.getChildAt(1)).getText().toString());
            assertEquals("hello", sdk.server.requests("/api/kf_send").get(0).get("content"));
            assertEquals("r1", sdk.server.requests("/api/kf_send").get(0).get("roleId"));

            // A login releases the window, which then drops its reply.
            ball.closeChat();
            send(chat, "bye");
            TestSdk.waitFor("sent", () -> sdk.server.requests("/api/kf_send").size() == 2);
            // When OkHttp has no calls running, the answer to "bye" has come back, so its absence
            // below is not just a delay.
            TestSdk.waitFor("answer", () -> BRUtils.getOkHttp().dispatcher().runningCallsCount() == 0);
            // Three views: hello, its reply and bye. The released window showed the sent message
            // but not its reply.
            assertEquals(3, messages.getChildCount());
            // Oldest first; the first two may share a millisecond.
            List<String> stored = contents(LocalDatabase.getMessages(0, 50));
            // The store also holds only those three, so the dropped reply was not saved either.
            assertEquals(3, stored.size());
            assertEquals("bye", stored.get(2));
            // The two entries are compared as a set because equal timestamps can swap their order.
            assertEquals(new HashSet<>(List.of("hello", "We received your message: hello")),
                    new HashSet<>(stored.subList(0, 2)));

            // The next welfare round opens a new window, which shows the history.
            TestSdk.waitFor("next round", () -> sdk.server.requests("/api/kf_pop_notify").size() == 2);
            TestSdk.waitFor("answer", () -> BRUtils.getOkHttp().dispatcher().runningCallsCount() == 0);
            TestSdk.tap(ball);
            BRUIChat next = TestSdk.waitDialog(BRUIChat.class);
            assertNotSame(chat, next);
            // Opening the chat ends the blink, leaving alpha at exactly 1.
            assertEquals(1f, ball.getBall().getAlpha(), 0f);
            // The new window loads the three stored messages as its history.
            assertEquals(3, ((ViewGroup) next.findViewById(R.id.brMessages)).getChildCount());
        } finally {
            sdk.stop();
        }
    }

    /**
     * Types the text and clicks send; the click idles the main looper once, and the server's
     * answer comes later.
     */
    private static void send(BRUIChat chat, String text) {
        ((TextView) chat.findViewById(R.id.brInput)).setText(text);
        TestSdk.click(chat, R.id.brSend);
    }

    /**
     * Keeps only each message's content, in the order given.
     */
    private static List<String> contents(List<BRMessage> messages) {
        List<String> list = new ArrayList<>();
        for (BRMessage message : messages) list.add(message.content);
        return list;
    }
}

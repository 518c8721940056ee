package com.welvolor.android.ui;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.BRSdkApi;
import com.welvolor.android.data.BRMessage;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BRUIChatTest {
    @Test
    public void messagesAreSentStoredAndReadBackAndReleaseStopsReplies() {
        TestSdk sdk = TestSdk.start();
        try {
            sdk.init();
            sdk.login("chatter", "pw");
            BRSdkRole role = new BRSdkRole().setRoleId("r1").setServerId("s1").setRoleEvent(BRSdkRole.Event.create);
            BRSdkApi.getInstance().onUpRole(role);
            sdk.waitEvent("onUpRoleFinished success");
            List<BRMessage> replies = new ArrayList<>();
            BRUIService ball = BRUIService.snapToEdge();
            BRUIChat chat = new BRUIChat(role, reply -> { replies.add(reply); ball.onValue(reply); });
            chat.showSafely();
            send(chat, "hello");
            TestSdk.waitFor("reply", () -> replies.size() == 1);
            assertEquals("We received your message: hello", replies.get(0).content);
            assertEquals(2, ((ViewGroup) chat.findViewById(R.id.brMessages)).getChildCount());
            assertEquals("hello", sdk.server.requests("/api/kf_send").get(0).get("content"));
            assertEquals("r1", sdk.server.requests("/api/kf_send").get(0).get("roleId"));
            TestSdk.waitFor("blink", () -> ball.getBall().getAlpha() < 1);

            // A new window shows the history; a released one drops the reply.
            ViewGroup history = new BRUIChat(role, null).findViewById(R.id.brMessages);
            assertEquals(2, history.getChildCount());
            chat.release();
            send(chat, "bye");
            TestSdk.waitFor("sent", () -> sdk.server.requests("/api/kf_send").size() == 2);
            TestSdk.waitFor("answer", () -> BRUtils.getOkHttp().dispatcher().runningCallsCount() == 0);
            assertEquals(1, replies.size());
            // Oldest first; the first two may share a millisecond.
            List<String> stored = contents(LocalDatabase.getMessages(0, 50));
            assertEquals(3, stored.size());
            assertEquals("bye", stored.get(2));
            assertEquals(new HashSet<>(List.of("hello", "We received your message: hello")),
                    new HashSet<>(stored.subList(0, 2)));
        } finally {
            sdk.stop();
        }
    }

    private static void send(BRUIChat chat, String text) {
        ((TextView) chat.findViewById(R.id.brInput)).setText(text);
        TestSdk.click(chat, R.id.brSend);
    }

    private static List<String> contents(List<BRMessage> messages) {
        List<String> list = new ArrayList<>();
        for (BRMessage message : messages) list.add(message.content);
        return list;
    }
}

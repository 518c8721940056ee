/*
 * Chat dialog for one role. When a role has been reported, stored history loads into the message
 * column on creation. Sending trims the input, ignores it if empty, stores and shows it at once,
 * then posts it with the uid and role id to the service endpoint. The reply is parsed into a
 * BRMessage, marked as received, stored, shown and passed to the listener. The response handler
 * reads the listener field each time, so clearing it stops replies.
 */
package com.welvolor.android.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.bean.BRSdkRole;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.data.ApiResponse;
import com.welvolor.android.data.BRMessage;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.event.BRValueListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRJson;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.LocalDatabase;

/**
 * Customer service chat for a role. Each reply is stored, shown and handed to the listener, until
 * release() stops the window.
 */
public class BRUIChat extends BaseDialog {
    private final BRSdkRole role;
    // Null once released: replies after that are dropped.
    private BRValueListener<BRMessage> listener;
    private final ScrollView scrollView;
    private final LinearLayout messagesView;
    private final EditText inputView;

    public BRUIChat(BRSdkRole role, BRValueListener<BRMessage> listener) {
        this.role = role;
        this.listener = listener;
        setContentView(R.layout.welvolor_chat);
        scrollView = findViewById(R.id.brScroll);
        messagesView = findViewById(R.id.brMessages);
        inputView = findViewById(R.id.brInput);
        BRUtils.setDebouncedClick(findViewById(R.id.brSend), this);
        // The store is keyed by the reported role, so there is no history before one is reported.
        if (BRUtils.isNotEmpty(SdkConfig.getRoleInfo())) {
            // Messages are added in the order getMessages returns them, before anything typed in
            // this session.
            for (BRMessage message : LocalDatabase.getMessages(0, 50)) addMessage(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brSend) {
            send();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Stops the window: later replies are neither shown nor handed to the listener.
     */
    public void release() {
        listener = null;
    }

    private void send() {
        String content = inputView.getText().toString().trim();
        if (BRUtils.isEmpty(content)) {
            return;
        }
        // The input is cleared before the request, so the player can type the next message while
        // this one is in flight.
        inputView.setText("");
        BRMessage message = new BRMessage();
        message.fromUser = true;
        message.content = content;
        message.msgType = "text";
        message.datetime = System.currentTimeMillis();
        message.type = BRMessage.Type.send.type;
        // The player's message is shown, and stored when a role exists, before sending, so it
        // remains even if the request fails.
        saveMessage(message);
        addMessage(message);

        BRHashMap params = new BRHashMap()
                .put("uid", SdkConfig.getLoginResult().getData().getUser().getUid())
                .put("roleId", BRUtils.fmtNull(role.getRoleId(), ""))
                .put("content", message.content)
                .put("msgType", message.msgType);
        BRUtils.httpPost(SdkConfig.getApiUrl("/kf_send"), params, new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                ApiResponse response = checkSuccess(body);
                // The listener is read into a local once, so a release between the check and the
                // call cannot null it midway.
                BRValueListener<BRMessage> current = BRUIChat.this.listener;
                if (BRUtils.isEmpty(current)) {
                    return;
                }
                BRMessage reply = BRJson.toBean(response.getData(), new BRMessage());
                // The sender flags are set here rather than taken from the response body.
                reply.fromUser = false;
                reply.type = BRMessage.Type.receive.type;
                saveMessage(reply);
                addMessage(reply);
                current.onValue(reply);
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.w(e, msg);
                // After release, failures are only logged, not toasted.
                if (BRUtils.isNotEmpty(BRUIChat.this.listener)) BRUtils.shortToast(msg);
            }
        });
    }

    private void saveMessage(BRMessage message) {
        // Without a reported role nothing is stored, matching the history load in the constructor.
        if (BRUtils.isNotEmpty(SdkConfig.getRoleInfo())) LocalDatabase.saveMessage(message);
    }

    /**
     * The player's messages sit on the right in the accent colour, the service's on the left.
     */
    private void addMessage(BRMessage message) {
        TextView textView = new TextView(getContext());
        textView.setText(BRUtils.fmtNull(message.content));
        int padding = BRUtils.dpToPx(8);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(getContext().getColor(R.color.welvolor_panel));
        textView.setBackgroundColor(getContext().getColor(message.fromUser ? R.color.welvolor_accent : R.color.welvolor_hint));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = message.fromUser ? Gravity.END : Gravity.START;
        params.topMargin = BRUtils.dpToPx(4);
        params.bottomMargin = BRUtils.dpToPx(4);
        messagesView.addView(textView, params);
        // Scrolling is posted so it runs after the new view is laid out; an immediate fullScroll
        // would not yet include its height.
        scrollView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}

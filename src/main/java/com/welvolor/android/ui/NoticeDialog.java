/*
 * Shows a notice fetched from the server. Showing the dialog starts the request. Its answer sets
 * the title and renders the HTML content, images included, into the message text. A failed request
 * puts the error message in that text instead.
 */
package com.welvolor.android.ui;

import android.text.Html;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkConfig;
import com.welvolor.android.event.BRHttpListener;
import com.welvolor.android.utils.BRHashMap;
import com.welvolor.android.utils.BRLogger;
import com.welvolor.android.utils.BRUtils;
import com.welvolor.android.utils.HtmlImageGetter;

import org.json.JSONObject;

/**
 * The game's notice: fetched from the server when shown, its HTML (with images) in a scrolling
 * text.
 */
public class NoticeDialog extends BaseDialog {
    private final TextView noticeText;

    public NoticeDialog() {
        setContentView(R.layout.welvolor_notice);
        noticeText = findViewById(R.id.brMessage);
    }

    /**
     * Shows the dialog and fetches the notice.
     */
    @Override
    public void show() {
        super.show();
        load();
    }

    private void load() {
        // A user who is not logged in sends an empty uid, so the notice can be fetched before
        // login.
        String uid = SdkConfig.isLoggedIn() ? SdkConfig.getLoginResult().getData().getUser().getUid() : "";
        BRUtils.httpPost(SdkConfig.getApiUrl("/notice"), new BRHashMap("uid", uid), new BRHttpListener() {
            @Override
            protected void onSuccess(String body) throws Throwable {
                // optString gives empty text for a missing title or content rather than throwing.
                JSONObject data = (JSONObject) checkSuccess(body).getData();
                setTitleText(data.optString("title"));
                // HtmlImageGetter gets the text view so images load into it; FROM_HTML_MODE_LEGACY
                // separates block elements with blank lines, as older Html did.
                noticeText.setText(Html.fromHtml(data.optString("content"), Html.FROM_HTML_MODE_LEGACY,
                        new HtmlImageGetter(noticeText), null));
            }

            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.w(e, msg);
                noticeText.setText(msg);
            }
        });
    }
}

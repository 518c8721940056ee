package com.welvolor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.welvolor.android.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BRWebViewPageTest {
    @Test
    public void httpErrorOfThePageItselfShowsTheErrorPageAndAppLinksAct() {
        TestSdk sdk = TestSdk.start();
        try {
            BRWebView page = new BRWebView(sdk.activity);
            ShadowWebView shadow = shadowOf(page);
            WebViewClient client = shadow.getWebViewClient();
            String url = sdk.server.getBaseUrl() + "/user_center";
            client.onPageStarted(page, url, null);
            // An image of the page failing is not the page failing.
            client.onReceivedHttpError(page, request(url + ".png"), error());
            shadow.getWebChromeClient().onProgressChanged(page, 100);
            assertNull(shadow.getLastLoadDataWithBaseURL());

            client.onReceivedHttpError(page, request(url), error());
            shadow.getWebChromeClient().onProgressChanged(page, 80);
            assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("内容加载失败"));
            assertTrue(shadow.getLastEvaluatedJavascript().endsWith(".innerHTML = \"Not Found(404)\";"));
            // Its reload button loads the failed page again.
            assertEquals("about:blank", shadow.getLastLoadedUrl());
            ((BRWebView.ErrorPageJS) shadow.getJavascriptInterface("android")).reload();
            assertEquals(url, shadow.getLastLoadedUrl());

            assertTrue(client.shouldOverrideUrlLoading(page, "phone://10086"));
            Intent dial = shadowOf(sdk.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getData());
            assertTrue(client.shouldOverrideUrlLoading(page, "email://a@b.c"));
            Intent mail = shadowOf(sdk.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO + " mailto:a@b.c", mail.getAction() + " " + mail.getData());
            assertTrue(client.shouldOverrideUrlLoading(page, "copy://CODE1"));
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("CODE1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            TestSdk.waitFor("toast", () -> "Copied.".equals(ShadowToast.getTextOfLatestToast()));

            // A data: image of the page just loads: nothing is launched for it.
            assertNull(client.shouldInterceptRequest(page, request("data:image/png;base64,AAAA")));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // An https page gets no plain http content.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        } finally {
            sdk.stop();
        }
    }

    private static WebResourceResponse error() {
        return new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

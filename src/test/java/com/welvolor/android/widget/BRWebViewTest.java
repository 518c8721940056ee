package com.welvolor.android.widget;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import com.welvolor.android.TestSdk;
import com.welvolor.android.core.BRSdkApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BRWebViewTest {
    @Test
    public void fileInputGetsThePickedUriOrNullWhenStorageIsRefused() {
        TestSdk sdk = TestSdk.start();
        try {
            BRWebView page = new BRWebView(sdk.activity);
            WebChromeClient client = shadowOf(page).getWebChromeClient();
            List<Uri[]> picked = new ArrayList<>();
            client.onShowFileChooser(page, picked::add, new Params());
            answer(sdk.activity, PERMISSION_DENIED);
            TestSdk.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("The permission was refused.", ShadowToast.getTextOfLatestToast());
            assertEquals(1, picked.size());
            assertNull(picked.get(0));

            picked.clear();
            client.onShowFileChooser(page, picked::add, new Params());
            answer(sdk.activity, PERMISSION_GRANTED);
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("image/*", start.getType());
            Activity picker = Robolectric.buildActivity(BRWebView.ImgPicker.class, start).setup().get();
            Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
            Uri uri = Uri.parse("content://media/1");
            shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(1, picked.size());
            assertArrayEquals(new Uri[]{uri}, picked.get(0));
        } finally {
            sdk.stop();
        }
    }

    private static void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        BRSdkApi.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}

/*
 * Checks the permission flow. onPermission first shows a tip AlertDialog naming the requested
 * permissions, and confirming it makes the activity ask the system for them. The listener runs
 * only when onRequestPermissionsResult is fed the answer. It receives the same array that was
 * passed in, with each Permission's granted flag set from the matching result.
 */
package com.welvolor.android.ui;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.TestSdk;
import com.welvolor.android.core.BRSdkApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Test
    public void tipThenRequestThenTheListenerHearsTheSystemAnswer() {
        TestSdk sdk = TestSdk.start();
        try {
            BRUIPermission.Permission camera = new BRUIPermission.Permission().setPermission(Manifest.permission.CAMERA);
            BRUIPermission.Permission phone = new BRUIPermission.Permission().setPermission(Manifest.permission.READ_PHONE_STATE);
            BRUIPermission.Permission[] asked = {camera, phone};
            // Each callback appends to this list, so its size counts how many times the listener
            // ran.
            List<BRUIPermission.Permission[]> heard = new ArrayList<>();
            BRSdkApi.getInstance().onPermission(asked, heard::add);
            AlertDialog tip = TestSdk.waitDialog(AlertDialog.class);
            // The tip lists the permissions in the order given, joined by a comma and space.
            assertEquals("The game asks for these permissions: " + camera.getPermission() + ", " + phone.getPermission(),
                    ((TextView) tip.findViewById(R.id.brMessage)).getText().toString());
            TestSdk.click(tip, R.id.brPositive);

            // Robolectric records the request instead of showing a system prompt; its requestCode
            // and permissions are handed back below as the system would.
            ShadowActivity.PermissionsRequest request = shadowOf(sdk.activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{camera.getPermission(), phone.getPermission()}, request.requestedPermissions);
            // Confirming the tip only starts the request; the listener has not run yet.
            assertTrue(heard.isEmpty());
            // Results match permissions by index: CAMERA granted, READ_PHONE_STATE denied.
            BRSdkApi.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
            assertEquals(1, heard.size());
            // The listener gets the very array that was asked, not a copy.
            assertSame(asked, heard.get(0));
            assertTrue(camera.isGranted());
            assertFalse(phone.isGranted());
        } finally {
            sdk.stop();
        }
    }
}

/*
 * Covers two utilities. The crash handler's handleCrash, reached by reflection, writes one log
 * file under brcrash in the cache directory holding SDK version, channel and stack trace. It also
 * copies the whole log to the clipboard and uploads it through the server's handle_request
 * endpoint. The channel test writes a throwaway APK zip, points the app's sourceDir at it, and
 * shows that the zip comment, trimmed, is used as the channel. When the comment is missing,
 * official is returned.
 */
package com.welvolor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.brplug.base64.Base64;
import com.welvolor.android.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CrashChannelHttpTest {
    @Test
    public void crashIsWrittenCopiedAndUploadedWithoutEndingTheProcess() throws Exception {
        TestSdk sdk = TestSdk.start();
        try {
            // handleCrash is the crash path short of ending the process.
            Method handleCrash = CrashHandler.class.getDeclaredMethod("handleCrash", Throwable.class);
            handleCrash.setAccessible(true);
            // A long message of three-byte characters crosses the reader's chunk boundaries.
            String message = "boom " + "界".repeat(1500);
            handleCrash.invoke(CrashHandler.getInstance(), new IllegalStateException(message));

            File[] logs = new File(BRUtils.getCacheDir(), "brcrash").listFiles();
            assertEquals(1, logs.length);
            // The file name is four digits and then four two-digit groups, each joined by an
            // underscore, with a .log suffix.
            assertTrue(logs[0].getName().matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.log"));
            String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("SDK_VERSION_NAME : 9.7.2"));
            assertTrue(log.contains("SDK_CHANNEL : official"));
            assertTrue(log.contains("java.lang.IllegalStateException: " + message));
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard holds the log exactly as written to the file.
            assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            TestSdk.waitFor("crash upload", () -> !sdk.server.requests("/handle_request").isEmpty());
            Map<String, String> upload = sdk.server.requests("/handle_request").get(0);
            assertEquals("postForm", upload.get("type"));
            // Headers are the Base64 form of an empty JSON array.
            assertEquals(Base64.encode("[]"), upload.get("headers"));
            // The uploaded data is longer than the log text itself.
            assertTrue(upload.get("data").length() > log.length());
        } finally {
            sdk.stop();
        }
    }

    @Test
    public void channelComesFromTheApkCommentBeforeTheTrackerAsset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{1, 2, 3});
            // The comment has a leading space and a trailing newline; the channel read back has
            // neither.
            zip.setComment(" zipchannel\n");
        }
        // getChannel reads the APK named by sourceDir, so redirecting it makes the temp zip the
        // app's package.
        app.getApplicationInfo().sourceDir = apk.getAbsolutePath();
        assertEquals("zipchannel", BRUtils.getChannel(app));

        // Rewritten with no comment, the same file yields official, so the earlier channel was not
        // kept between calls.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        assertEquals("official", BRUtils.getChannel(app));
    }
}

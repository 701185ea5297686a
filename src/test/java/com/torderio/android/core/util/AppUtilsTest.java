/*
 * Round-trips a session reply through AppUtils' encrypted write and read, then deletes the file
 * and reads it again. AppSettings is first initialised with the Robolectric application, because
 * the files are placed under that context's files directory. The test also checks that the bytes
 * on disk do not hold the plain text.
 */
package com.torderio.android.core.util;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final String packageName = context.getPackageName();

    @Before
    public void setUp() {
        // The files live under the context the SDK gave AppSettings.
        AppSettings.getInstance().init(context);
    }

    @Test
    public void sessionFileRoundTripsEncryptedAndReadsEmptyOnceDeleted() throws Exception {
        // The session reply has the shape the log-in stores, so its plain text holds the
        // recognisable key access_token.
        String session = "{\"status\":true,\"data\":{\"torderio\":{\"access_token\":\"tok-1\",\"userId\":\"u1\"}}}";
        AppUtils.writeEncryptedFile(packageName, session, "session.tordeRio");
        File stored = new File(context.getFilesDir(), "session.tordeRio");
        // ISO-8859-1 maps every byte to one char, so arbitrary encrypted bytes decode without loss
        // for the contains check.
        String onDisk = new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1");
        assertFalse(onDisk.contains("access_token"));
        assertEquals(session, AppUtils.readEncryptedFile(packageName, "session.tordeRio"));
        AppUtils.deleteFile(packageName, "session.tordeRio");
        assertFalse(stored.exists());
        // Callers test the content with TextUtils.isEmpty and then ask the server.
        assertEquals("", AppUtils.readEncryptedFile(packageName, "session.tordeRio"));
        // A file that was never written reads as the empty string too, not as an error.
        assertEquals("", AppUtils.readEncryptedFile(packageName, "subs.torderio"));
    }
}

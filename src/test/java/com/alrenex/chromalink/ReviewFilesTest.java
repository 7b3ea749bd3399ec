/*
 * Checks the settings page's share buttons. Each must open a chooser around an ACTION_SEND intent
 * that grants read access to a content URI. The bytes read back through the content resolver must
 * be the expected text report, ZIP or installed APK. A second test confirms that the provider
 * refuses a file name it doesn't serve, both when building the intent and when opening the URI
 * directly.
 */
package com.alrenex.chromalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReviewFilesTest {
    /**
     * Takes the next activity the tap started, so each call must follow exactly one share tap. The
     * resolver's type for the stream must equal the intent's own type.
     */
    private static byte[] share(MainActivity activity, String button) throws Exception {
        Ui.tap(activity, button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(send.getType(), activity.getContentResolver().getType(stream));
        try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
            return input.readAllBytes();
        }
    }

    @Test public void eachButtonSharesItsFileThroughTheProvider() throws Exception {
        ActivityController<MainActivity> app = Ui.launch();
        MainActivity activity = app.get();
        Ui.tap(activity, "Settings");
        Ui.tap(activity, "App review files");
        String report = new String(share(activity, "Share review text"), StandardCharsets.UTF_8);
        assertTrue(report.contains("uses-permission: name='android.permission.INTERNET'"));
        assertTrue(report.contains("public final class MainActivity extends Activity"));

        // The ZIP passes only if one particular text entry mentions MainActivity's full class
        // name.
        ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(
            share(activity, "Share review ZIP")));
        boolean disassembly = false;
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.getName().equals("disassembly.txt")) {
                disassembly = new String(zip.readAllBytes(), StandardCharsets.UTF_8)
                    .contains("com.alrenex.chromalink.MainActivity");
            }
        }
        assertTrue(disassembly);

        byte[] apk = share(activity, "Share this APK");
        // The shared APK has the installed file's exact length and begins with PK, the signature
        // of a ZIP archive.
        assertEquals(new java.io.File(activity.getApplicationInfo().sourceDir).length(), apk.length);
        assertEquals('P', apk[0]);
        assertEquals('K', apk[1]);
        app.pause().stop().destroy();
    }

    @Test public void aNameTheProviderDoesNotServeIsRefused() {
        ActivityController<MainActivity> app = Ui.launch();
        MainActivity activity = app.get();
        // prefs.xml is refused when building the share intent, and again when opened through the
        // resolver by URI.
        assertThrows(IllegalArgumentException.class,
            () -> ReviewProvider.shareIntent(activity, "prefs.xml"));
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver()
            .openInputStream(Uri.parse("content://com.alrenex.chromalink.review/prefs.xml")));
        app.pause().stop().destroy();
    }
}

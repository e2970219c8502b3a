/*
 * Checks three FileUtility and OnTouchToRolloverListener behaviours directly. bmpBrend must change
 * a pixel's alpha and keep its colour; repeated existLocalFile calls must not grow the process's
 * open file descriptors; and a file written by stringToFile must stay intact when the media
 * scanner fails on it. The last test swaps in a scanner shadow whose callback arrives later on the
 * main looper, so the test idles the looper before it reads the file.
 */
package jp.co.bravazo.android.fortune_app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * FileUtility's file checks and writes, and OnTouchToRolloverListener's blend, which no job
 * reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAndImageChecksTest {

    /**
     * The test application context, which gives the files directory all writes go to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void blendKeepsTheColourUnderItsNewAlpha() {
        // A 1×1 bitmap isolates one pixel, starting fully opaque.
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, 0xFF336699);
        int pixel = new OnTouchToRolloverListener().bmpBrend(bmp).getPixel(0, 0);
        // The expected pixel keeps the colour bytes 336699 and has alpha 0x96. Comparing hex
        // strings makes a failure print readable values.
        assertEquals(Integer.toHexString(0x96336699), Integer.toHexString(pixel));
    }

    @Test
    public void existCheckLeavesNoFileOpen() throws Exception {
        Files.writeString(new File(app.getFilesDir(), "menus.json").toPath(), "{}");
        // Counts the entries in /proc/self/fd, one per open descriptor of this process.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            assertTrue(FileUtility.existLocalFile(app, "menus.json"));
        }
        // One leaked descriptor per call would add 100; the margin of 50 allows for unrelated
        // descriptors while still catching that.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    /** The scanner reports a file it could not scan with a null uri, later, on its own. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowFailingScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                // The callback is posted per path with a null uri, so it runs only when the main
                // looper is idled.
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, null));
            }
        }
    }

    @Test
    @Config(shadows = ShadowFailingScanner.class)
    public void aFileTheScannerCannotScanIsStillWritten() throws Exception {
        File dir = new File(app.getFilesDir(), "out");
        FileUtility.stringToFile(app, "本文", dir.getPath(), "a.txt", false);
        FileUtility.scanFile(app, new File(dir, "a.txt"));
        // Runs the failed-scan callbacks before the file is read.
        ShadowLooper.idleMainLooper();
        // The content written before the scan must survive the failed scan.
        assertEquals("本文", Files.readString(new File(dir, "a.txt").toPath()));
    }
}

/*
 * Builds the photo and video files that tests need by running the app's own code paths, and helps
 * tests wait on the app's background threads. The photo and video helpers create FileUtil's
 * folders first, and removeFolders deletes those folders again, so a test can call it first to
 * start with none. The avi helper drives a real AviEncoder thread through its listener callbacks,
 * and waitFor advances Robolectric's main looper while real time passes.
 */
package app.obladex.planecontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import app.obladex.planecontroller.common.FrameBufferPool;
import app.obladex.planecontroller.util.AviEncoder;
import app.obladex.planecontroller.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Media files as the app makes them, and waiting on the app's threads. */
final class TestMedia {

    static byte[] jpeg(int color) {
        // A small 64×48 bitmap filled with one solid colour is compressed at JPEG quality 90, so
        // each colour gives a distinct, decodable frame.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static File photo(String name, int color) throws Exception {
        // The folder is created first because removeFolders may have deleted it.
        FileUtil.checkAndCreateFolder();
        File file = new File(FileUtil.PHOTO_PATH, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(color));
        }
        return file;
    }

    /** Records the frames with AviEncoder at 10 fps (each frame is written twice, 50 ms apart). */
    static File avi(String name, int... colors) throws Exception {
        FileUtil.checkAndCreateFolder();
        List<String> before = Arrays.asList(new File(FileUtil.VIDEO_PATH).list());
        AviEncoder.setFPS(10);
        CountDownLatch ready = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        AviEncoder encoder = new AviEncoder();
        encoder.setAviEncoderListener(new AviEncoder.AviEncoderListener() {
            @Override public void onReadyToEncode() { ready.countDown(); }
            @Override public void onEncodingError(int error) { }
            @Override public void onFinishEncoding() { finished.countDown(); }
        });
        encoder.start();
        while (encoder.getState() != Thread.State.WAITING) Thread.sleep(5);
        // A file is opened only once the encoder thread is waiting, and the ready latch confirms
        // the listener was told before any frame is fed.
        encoder.openNewFile();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        FrameBufferPool pool = new FrameBufferPool(colors.length, colors.length);
        for (int color : colors) {
            FrameBufferPool.FrameBuffer frame = pool.fetch();
            byte[] jpeg = jpeg(color);
            frame.alloc(jpeg, 0, jpeg.length);
            encoder.feed(frame);
            frame.free();
        }
        encoder.closeFile();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        encoder.kill();
        // Only names absent from the earlier listing pass the filter, and the first such file is
        // renamed to the requested name.
        File[] written = new File(FileUtil.VIDEO_PATH).listFiles((dir, file) -> !before.contains(file));
        File file = new File(FileUtil.VIDEO_PATH, name);
        assertTrue(written[0].renameTo(file));
        return file;
    }

    /** Takes the names that FileUtil gives files made in the next three seconds. */
    static void takeNames(String folder, String prefix, String suffix) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        for (int second = 0; second != 3; ++second) {
            // For offsets of 0, 1 and 2 seconds, this creates the name FileUtil's timestamp
            // pattern would give, so any new file made then needs a different name.
            new File(folder, prefix + format.format(new Date(System.currentTimeMillis() + second * 1000L)) + suffix).createNewFile();
        }
    }

    /** FileUtil's folders are fixed at its first use, so they outlive a test: each starts with none. */
    static void removeFolders() {
        for (String path : new String[] {FileUtil.PHOTO_PATH, FileUtil.VIDEO_PATH}) {
            File[] files = new File(path).listFiles();
            // listFiles gives null when the folder is missing, and the files go first because
            // File.delete does not remove a non-empty directory.
            if (files != null) for (File file : files) file.delete();
            new File(path).delete();
        }
    }

    /** Runs the main looper, in step with real time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass runs 10 ms of looper time and sleeps 10 ms of real time, so posted tasks
            // and background threads advance together until the 10-second deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private TestMedia() {
    }
}

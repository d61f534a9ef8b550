/*
 * Exercises replay of recordings made with AviEncoder. AviDecoder is driven directly against a
 * fake surface, ReplayActivity is driven through its views, and AviEncoder's listener is checked
 * for answering each file request. Recordings come from TestMedia.avi, which, as these tests count
 * it, writes each given color as two frames 50 ms apart. Robolectric does not create SurfaceView
 * surfaces, so the tests call the holder callbacks themselves. The decoder's own threads run in
 * real time while the tests idle the main looper, so that UI updates posted to it are applied.
 */
package app.obladex.planecontroller;

import static app.obladex.planecontroller.TestMedia.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.obladex.planecontroller.activity.ReplayActivity;
import app.obladex.planecontroller.util.AviDecoder;
import app.obladex.planecontroller.util.AviEncoder;
import app.obladex.planecontroller.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Replaying a recording that AviEncoder wrote. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayTest {

    @Before
    public void setUp() {
        // Removes the media folders so that no recording from an earlier test is present.
        TestMedia.removeFolders();
    }

    @Test
    public void decoderReadsEveryFrameAviEncoderWrote() throws Exception {
        // Three colors give six frames, each color written twice.
        File avi = TestMedia.avi("REC_2026-01-01_10-00-00.avi", Color.RED, Color.GREEN, Color.BLUE);
        // A small surface whose middle pixel (16, 12) is sampled after each draw.
        Bitmap surface = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        List<Integer> shown = new CopyOnWriteArrayList<>();
        // When set, the next lockCanvas opens drawing and then blocks until drawOn opens, so the
        // test can act while a frame is mid-draw.
        AtomicBoolean holdNextFrame = new AtomicBoolean();
        CountDownLatch drawing = new CountDownLatch(1), drawOn = new CountDownLatch(1);
        AviDecoder decoder = new AviDecoder(null);
        decoder.setDisplay(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // getAndSet clears the flag, so only one frame is held.
                if (holdNextFrame.getAndSet(false)) {
                    drawing.countDown();
                    try {
                        drawOn.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                // Every frame draws into the same bitmap, which unlockCanvasAndPost reads back.
                return new Canvas(surface);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Records the middle pixel once per posted frame, in draw order.
                shown.add(surface.getPixel(16, 12));
            }
        });
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Array elements let the anonymous listener set flags that waitFor then polls.
        boolean[] done = new boolean[2];
        decoder.setAviDecoderListener(new AviDecoder.AviDecoderListener() {
            @Override public void onPrepared(AviDecoder d) { done[0] = true; }
            @Override public void onProgress(AviDecoder d, int timeMs, int frame) { progress.add(timeMs); }
            @Override public void onCompletion(AviDecoder d) { done[1] = true; }
        });
        decoder.setDataSource(avi.getPath());
        decoder.prepareAsync();
        waitFor("prepared", () -> done[0]);
        assertEquals(6, decoder.getFrameNum()); // each frame is written twice, 50 ms apart
        // Six frames at 50 ms each: 6 × 50 = 300 ms.
        assertEquals(300, decoder.getDuration());
        decoder.start();
        waitFor("completion", () -> done[1]);
        // Each report carries the time reached after that frame, so six frames give 50 up to 300.
        assertEquals(List.of(50, 100, 150, 200, 250, 300), progress);
        int[] colors = {Color.RED, Color.RED, Color.GREEN, Color.GREEN, Color.BLUE, Color.BLUE};
        for (int i = 0; i != 6; ++i) {
            int pixel = shown.get(i), color = colors[i];
            // JPEG is lossy, so each channel may differ from the written color by up to 15.
            assertTrue("frame " + i, Math.abs(Color.red(pixel) - Color.red(color)) < 16
                    && Math.abs(Color.green(pixel) - Color.green(color)) < 16 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16);
        }

        // a reset while the first frame is being drawn comes after that frame's report, not before it
        progress.clear();
        // Holds the first frame of the next play so that a reset can be issued while that frame is
        // being drawn.
        holdNextFrame.set(true);
        decoder.play();
        // Returns once the decoder is inside lockCanvas for that first frame.
        assertTrue(drawing.await(5, TimeUnit.SECONDS));
        Thread reset = new Thread(() -> {
            decoder.reset();
            // -1 marks in the progress list the point where reset returned.
            progress.add(-1);
        });
        reset.start();
        // Gives reset up to 500 ms while the frame is still held. A reset that did not wait for
        // the frame would add -1 before 50.
        reset.join(500);
        drawOn.countDown();
        reset.join();
        waitFor("the frame's report", () -> progress.size() >= 2);
        // 50 is the held frame's report, 0 is reported next, and -1 is added only after reset
        // returned.
        assertEquals(List.of(50, 0, -1), progress);
        decoder.release();
    }

    @Test
    public void replayPlaysPausesSeeksStopsAndTogglesItsBars() throws Exception {
        // Ten frames of color 0 make twenty frames in the file. At 20 × 50 ms = 1 s this shows as
        // /00:00:01, with one seek bar step per frame.
        File avi = TestMedia.avi("REC_2026-01-01_10-00-00.avi", new int[10]);
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class,
                new Intent().putExtra("path", avi.getPath())).setup();
        ReplayActivity replay = controller.get();
        SurfaceView screen = replay.findViewById(R.id.screen);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen).getFakeSurfaceHolder();
        // The activity starts drawing only once its holder callbacks hear that the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        TextView duration = replay.findViewById(R.id.duration);
        TextView time = replay.findViewById(R.id.time);
        SeekBar seekBar = replay.findViewById(R.id.seekbar);
        ImageView playPause = replay.findViewById(R.id.play_pause);
        waitFor("duration", () -> "/00:00:01".equals(duration.getText().toString()));
        assertEquals(20, seekBar.getMax());
        // Playback starts on its own and runs to the end: progress reaches 20 and the play icon is
        // shown.
        waitFor("the end", () -> seekBar.getProgress() == 20 && shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.replay_play);
        assertEquals("00:00:01", time.getText().toString());

        playPause.performClick();
        // The icon flips to pause during the click itself.
        assertEquals(R.drawable.replay_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        waitFor("playing again", () -> seekBar.getProgress() > 0 && seekBar.getProgress() < 20);
        // The second click pauses. The sleep and idle let updates posted before the pause land
        // before held is read.
        playPause.performClick();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int held = seekBar.getProgress();
        // Another 300 ms with no change shows that the pause holds.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, seekBar.getProgress());

        // dragging the thumb to frame 15 plays on from there
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // onStartTrackingTouch and onStopTrackingTouch wrap setProgress as a drag would, seeking
        // to frame 15.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(15);
        drag.onStopTrackingTouch(seekBar);
        waitFor("playing on", () -> seekBar.getProgress() != 15);
        assertTrue(seekBar.getProgress() > 15);

        replay.findViewById(R.id.stop).performClick();
        // Stop returns the bar to zero and shows the play icon at once, and after 200 ms the bar
        // has still not moved.
        assertEquals(0, seekBar.getProgress());
        assertEquals(R.drawable.replay_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, seekBar.getProgress());

        // Tapping the screen hides both bars; tapping again shows them.
        screen.performClick();
        assertEquals(View.GONE, replay.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.GONE, replay.findViewById(R.id.control_bar).getVisibility());
        screen.performClick();
        assertEquals(View.VISIBLE, replay.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.VISIBLE, replay.findViewById(R.id.control_bar).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void replayKeepsItsPlaceWhenTheScreenComesBack() throws Exception {
        // Twenty colors give forty frames, two seconds, so a pause at progress 15 or more comes
        // well before the end.
        File avi = TestMedia.avi("REC_2026-01-01_10-00-00.avi", new int[20]);
        ActivityController<ReplayActivity> controller = Robolectric.buildActivity(ReplayActivity.class,
                new Intent().putExtra("path", avi.getPath())).setup();
        ReplayActivity replay = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) replay.findViewById(R.id.screen)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        SeekBar seekBar = replay.findViewById(R.id.seekbar);
        waitFor("playing", () -> seekBar.getProgress() >= 15);
        replay.findViewById(R.id.play_pause).performClick();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int held = seekBar.getProgress();

        // the surface goes with the screen and is made again when it comes back
        controller.pause();
        // The surface is destroyed after pause and created again after resume, as when the screen
        // goes away and comes back.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        controller.stop().restart().resume();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The new surface must neither restart playback nor move the bar.
        assertEquals(held, seekBar.getProgress());
        replay.findViewById(R.id.play_pause).performClick();
        // Play resumes from held rather than from zero.
        waitFor("playing on", () -> seekBar.getProgress() > held);
        controller.pause().stop().destroy();
    }

    @Test
    public void encoderOpensAFileAskedForAtItsStartOrWhenOneFinishes() throws Exception {
        FileUtil.checkAndCreateFolder();
        // Two answers are needed: one for the first open and one for the open requested in
        // onFinishEncoding.
        CountDownLatch answers = new CountDownLatch(2);
        AviEncoder encoder = new AviEncoder();
        encoder.setAviEncoderListener(new AviEncoder.AviEncoderListener() {
            // Closes the new file right away so that a finish follows.
            @Override public void onReadyToEncode() { answers.countDown(); encoder.closeFile(); }
            @Override public void onEncodingError(int error) { answers.countDown(); } // the name is taken
            // A new file requested from inside the finish callback must still get an answer.
            @Override public void onFinishEncoding() { encoder.openNewFile(); }
        });
        // The encoder is started before the first openNewFile.
        encoder.start();
        encoder.openNewFile();
        assertTrue(answers.await(5, TimeUnit.SECONDS));
        encoder.kill();
    }
}

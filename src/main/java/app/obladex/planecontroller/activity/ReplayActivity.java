/*
 * Plays a recorded video file in a full-screen surface with a seek bar and play/pause and stop
 * controls. The file path comes from the launching intent's "path" extra. The decoder is created
 * only once the surface exists and is prepared asynchronously. It reports back through the
 * listener methods, which move UI work onto the main thread. The seek bar counts frames, not time.
 * Until onPrepared sets ready, the seek bar, stop and the play branch of play/pause are ignored.
 */
package app.obladex.planecontroller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.util.AviDecoder;
import app.obladex.planecontroller.util.TransformUtil;

public class ReplayActivity extends Activity implements View.OnClickListener, AviDecoder.AviDecoderListener, SurfaceHolder.Callback {

    private AviDecoder decoder;

    private View navigationBar, controlBar;
    private SeekBar seekBar;
    private String filename;
    private ImageView playPause, stop;
    private TextView duration, progress;

    /**
     * Whether playback was running when the activity paused, so onResume restarts it only in that
     * case.
     */
    private boolean isPlayingBeforePause;

    /**
     * A single Runnable reused for every progress update; it is created alongside the decoder in
     * surfaceCreated.
     */
    private ProgressUpdateTask progressUpdateTask;

    /**
     * Set by onPrepared, which posts its UI work with runOnUiThread and so may run off the main
     * thread, and read by UI handlers; volatile makes the write visible to them.
     */
    private volatile boolean ready;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replay_layout);

        init();
    }

    private void init() {
        Intent intent = getIntent();
        // Path of the recording to play; it is also shown as the title and later handed to the
        // decoder in surfaceCreated.
        filename = intent.getStringExtra("path");

        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.filename)).setText(filename);

        navigationBar = findViewById(R.id.navigation_bar);
        controlBar = findViewById(R.id.control_bar);

        duration = findViewById(R.id.duration);
        progress = findViewById(R.id.time);

        playPause = findViewById(R.id.play_pause);
        playPause.setOnClickListener(this);

        stop = findViewById(R.id.stop);
        stop.setOnClickListener(this);

        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the setProgress calls made by progress updates don't
                // feed back into the decoder. The value is a frame index because setMax uses the
                // frame count.
                if (fromUser && ready) {
                    decoder.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is paused for the length of the drag; onStopTrackingTouch resumes it.
                if (ready && decoder.isPlaying()) {
                    decoder.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb always seeks to its position and resumes playing, even if
                // playback was paused before the drag.
                if (ready) {
                    decoder.seekTo(seekBar.getProgress());
                    decoder.play();
                    playPause.setImageResource(R.drawable.replay_pause);
                } else {
                    // Before the decoder is prepared there is nothing to seek, so the thumb snaps
                    // back to the start.
                    seekBar.setProgress(0);
                }
            }
        });

        ((SurfaceView) findViewById(R.id.screen)).getHolder().addCallback(this);

        // Tapping the video toggles the overlay bars; see the screen case in onClick.
        findViewById(R.id.screen).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Resume only if onPause found playback running, so a video the user paused stays paused.
        if (isPlayingBeforePause) {
            decoder.play();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Record the state before pausing so onResume can restore it.
        isPlayingBeforePause = decoder.isPlaying();
        if (isPlayingBeforePause) {
            decoder.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The decoder is freed here; surfaceDestroyed does nothing, so the decoder outlives
        // surface changes until the activity ends.
        decoder.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.play_pause:
                // Play only once prepared; otherwise a tap while playing pauses. The icon is
                // switched to match the new state.
                if (ready && !decoder.isPlaying()) {
                    decoder.play();
                    playPause.setImageResource(R.drawable.replay_pause);
                } else if (decoder.isPlaying()) {
                    decoder.pause();
                    playPause.setImageResource(R.drawable.replay_play);
                }
                break;
            case R.id.screen:
                // Both bars are toggled together, keyed on the navigation bar's visibility alone.
                if (navigationBar.getVisibility() == View.GONE) {
                    navigationBar.setVisibility(View.VISIBLE);
                    controlBar.setVisibility(View.VISIBLE);
                } else {
                    navigationBar.setVisibility(View.GONE);
                    controlBar.setVisibility(View.GONE);
                }
                break;
            case R.id.stop:
                if (ready) {
                    // Stop rewinds instead of ending the session: the decoder is reset, the first
                    // frame is redrawn, and the seek bar and icon return to their start state.
                    decoder.reset();
                    decoder.showFirstFrame();
                    seekBar.setProgress(0);
                    playPause.setImageResource(R.drawable.replay_play);
                }
                break;

        }
    }

    @Override
    public void onCompletion(AviDecoder decoder) {
        Log.e("replay", "complete");
        // The listener may be called off the main thread, so the icon change is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPause.setImageResource(R.drawable.replay_play);
            }
        });
    }

    @Override
    public void onPrepared(final AviDecoder aviDecoder) {
        Log.e("AviDecoder", "onPrepared");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Frames are the seek bar's unit: for a 300-frame file the range is 0 to 300.
                seekBar.setMax(aviDecoder.getFrameNum());
                seekBar.setProgress(0);
                duration.setText("/" + TransformUtil.ms2sec(aviDecoder.getDuration()));
            }
        });
        // ready is set before start so the controls work as soon as playback begins; the UI
        // updates above are only queued and may run later.
        ready = true;
        decoder.start();
    }

    @Override
    public void onProgress(AviDecoder decoder, int currentTimeMs, int currentFrame) {
        // The one shared task is overwritten and posted again. If several updates arrive before it
        // runs, the UI shows only the latest values.
        progressUpdateTask.progressFrame = currentFrame;
        progressUpdateTask.progressTime = TransformUtil.ms2sec(currentTimeMs);
        this.runOnUiThread(progressUpdateTask);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The decoder is built here because setDisplay needs the SurfaceHolder. It is built once:
        // when the surface comes back, the same holder and decoder go on from where they were.
        if (decoder != null) {
            return;
        }
        decoder = new AviDecoder(this);
        decoder.setAviDecoderListener(this);
        decoder.setDataSource(filename);
        decoder.setDisplay(surfaceHolder);
        decoder.prepareAsync();
        progressUpdateTask = new ProgressUpdateTask();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Copies the latest frame and time onto the seek bar and time label; it must run on the main
     * thread.
     */
    class ProgressUpdateTask implements Runnable {
        int progressFrame;
        String progressTime;

        @Override
        public void run() {
            seekBar.setProgress(progressFrame);
            progress.setText(progressTime);
        }
    }
}

/*
 * Shows the received JPEG video stream on a SurfaceView and handles photo capture, AVI recording,
 * an fps readout and a side-by-side split view. Each frame reaches onFrameReceived; while playing,
 * it is fed to the encoder if recording, kept as currentFrame with the previous one freed,
 * decoded, optionally rotated and smoothed, then drawn on a locked canvas. The playing flag is
 * driven by activate, start, pause, resume and stop, and pause remembers the earlier state so
 * resume restarts only what was playing. takeVideo toggles recording, and recordFinished blocks a
 * new recording until the encoder reports finish or error.
 */
package app.obladex.planecontroller.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.udp.UdpRecvSocket;
import app.obladex.planecontroller.util.AviEncoder;
import app.obladex.planecontroller.util.FileUtil;
import app.obladex.planecontroller.util.ImageUtil;
import app.obladex.planecontroller.util.UIUtil;

import java.text.DecimalFormat;

public class VideoController implements
        UdpRecvSocket.JpegRecvListener, AviEncoder.AviEncoderListener {
    private static final boolean DEBUG = false;

    private View root;
    private SurfaceView screenSurface;
    private SurfaceHolder screenHolder;
    private Rect dstRect;
    private Rect dstRectLeft, dstRectRight;
    private Paint paint;
    /**
     * Latest frame received while playing; it is freed when replaced or in stop, and takePhoto
     * saves it.
     */
    private FrameBufferPool.FrameBuffer currentFrame;

    private ImageView bg, video;
    private View recordTimeBar;
    private Chronometer chronometer;

    private ImageView redDot;

    private boolean active;
    private boolean cameraReversed;
    private boolean playing;
    private boolean playingBeforePause;
    private boolean ctrlEnable;
    private boolean isShow3D;

    /**
     * frameCursor is the next slot in the frameTime ring of ten timestamps; frameCnt counts every
     * frame passed to fpsCount and is never reset.
     */
    private int frameCursor;
    private int frameCnt;

    private int shootStreamId;
    private int shootSoundId;
    private int recordStreamId;
    private int recordSoundId;

    private long[] frameTime = new long[10];
    private TextView fpsText;

    /**
     * False from the start of a recording until onFinishEncoding or onEncodingError sets it back,
     * so takeVideo cannot open a new file before the previous one is done.
     */
    private boolean recordFinished;

    private boolean blur;

    private Matrix reverseMatrix;

    private Animation alphaAnimation;

    private boolean recording;

    private Context context;
    private VideoCtrlCallback videoCtrlCallback;

    private SoundPool soundPool;

    private AviEncoder aviEncoder;

    private RenderTask renderTask;

    private Handler mediaHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // 0: photo saved, 1: video saved
            if (msg.what == 0) {
                Toast.makeText(context, R.string.hint_photo_saved, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Toast.makeText(context, R.string.hint_video_saved, Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Posted to the UI thread once per drawn frame to show the rate most recently set by fpsCount.
     */
    private class RenderTask implements Runnable {
        Bitmap bmp;
        float fps;
        DecimalFormat decimalFormat = new DecimalFormat(".00");

        @Override
        public void run() {
            fpsText.setText("fps: " + decimalFormat.format(fps));
        }

        void setBmp(Bitmap bmp) {
            this.bmp = bmp;
        }

        void setFps(float fps) {
            this.fps = fps;
        }

    }

    public VideoController(Context context) {
        this.context = context;

        Activity activity = (Activity) context;

        root = activity.findViewById(R.id.root);
        screenSurface = activity.findViewById(R.id.screen_surface);
        screenHolder = screenSurface.getHolder();
        dstRect = UIUtil.getScreenRect(context);

        // For a dstRect with right 1920 and bottom 1080, the left half is (0, 270, 960, 810) and
        // the right is (960, 270, 1920, 810): each is half the width and the middle half of the
        // height.
        dstRectLeft = new Rect(0, dstRect.bottom / 4, dstRect.right / 2, dstRect.bottom / 4 * 3);
        dstRectRight = new  Rect(dstRect.right / 2, dstRect.bottom / 4,dstRect.right, dstRect.bottom / 4 * 3);
        paint = new Paint();
        bg = activity.findViewById(R.id.bg);
        video = activity.findViewById(R.id.video);

        recordTimeBar = activity.findViewById(R.id.record_time_bar);
        chronometer = activity.findViewById(R.id.timer);
        redDot = activity.findViewById(R.id.red_dot);

        fpsText = activity.findViewById(R.id.fps);

        activity.findViewById(R.id.con_3d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches drawing between the single full-screen image and the two side-by-side
                // copies for the following frames.
                isShow3D=!isShow3D;
            }
        });

        playing = false;
        ctrlEnable = false;

        reverseMatrix = new Matrix();
        // A 180-degree rotation used to turn each decoded frame when the camera is reversed.
        reverseMatrix.postRotate(180f);

        renderTask = new RenderTask();

        // The pool plays at most two streams at once.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        shootSoundId = soundPool.load(context, R.raw.shutter, 1);
        recordSoundId = soundPool.load(context, R.raw.di, 1);

        aviEncoder = new AviEncoder();
        aviEncoder.setAviEncoderListener(this);
        // The encoder is started here, so takeVideo only has to open and close files.
        aviEncoder.start();
        recording = false;
        recordFinished = true;

        // Makes the red dot fade from opaque to clear over 500 ms and back, repeating until
        // takeVideo clears the animation.
        alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);

        ImageUtil.init(context);

        blur = true;
    }

    public void setVideoCtrlCallback(VideoCtrlCallback videoCtrlCallback) {
        this.videoCtrlCallback = videoCtrlCallback;
    }

    public void activate() {
        active = true;
        ctrlEnable = true;
        start();
    }

    public void start() {
        playing = true;
    }

    /**
     * If playback was stopped when pause ran, resume leaves it stopped and does not call the
     * callback.
     */
    public void resume() {
        if (playingBeforePause) {
            playing = true;
            if (videoCtrlCallback != null) {
                videoCtrlCallback.videoResume();
            }
        }
    }

    /**
     * When playback was running, this calls videoPause, so a callback must have been set through
     * setVideoCtrlCallback.
     */
    public void pause() {
        playingBeforePause = playing;
        playing = false;
        if (playingBeforePause) videoCtrlCallback.videoPause();

    }

    /**
     * Clearing playing first makes later frames be freed instead of drawn; the encoder is killed
     * and context is dropped, so the controller is not restarted afterwards.
     */
    public void stop() {
        playing = false;
        videoCtrlCallback.videoPause();
        aviEncoder.kill();

        ImageUtil.release();

        if (currentFrame != null)
            currentFrame.free();

        context = null;

    }

    public void reversedCamera(boolean cameraReversed) {
        this.cameraReversed = cameraReversed;
        // The encoder gets the same flag as the on-screen view.
        aviEncoder.setReversed(cameraReversed);
    }

    /**
     * Returns false when not playing or before any frame has arrived.
     */
    public boolean takePhoto() {
        if (playing) {
            if (currentFrame != null) {
                FileUtil.savePhoto(currentFrame, cameraReversed, mediaHandler);
                return true;
            }
        }
        return false;
    }

    public boolean takeVideo() {
        // A new recording may start only once the previous one has finished; stopping is allowed
        // at any time while playing. After a stop, a second tap returns false until
        // onFinishEncoding runs.
        if (playing && (recording || recordFinished)) {

            if (!recording) {
                recording = true;
                recordFinished = false;
                aviEncoder.openNewFile();

                video.setImageResource(R.drawable.video_pressed);
                recordTimeBar.setVisibility(View.VISIBLE);
                redDot.startAnimation(alphaAnimation);
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
            } else {
                recording = false;

                recordTimeBar.setVisibility(View.INVISIBLE);
                redDot.clearAnimation();
                chronometer.stop();
                // The video icon is reset later, in onFinishEncoding, not here.
                aviEncoder.closeFile();
            }

            return true;

        } else {
            return false;
        }
    }

    @Override
    public void onFrameReceived(FrameBufferPool.FrameBuffer frame) {
        // Frames that arrive while not playing are not kept, so they are freed at once.
        if (playing) {
            if (recording) {
                // The same buffer is handed to the encoder and also kept as currentFrame.
                aviEncoder.feed(frame);
            }

            if (currentFrame != null) {
                currentFrame.free();
            }

            currentFrame = frame;

            Bitmap bitmap = BitmapFactory.decodeByteArray(frame.bytes(), 0, frame.size());

            // A frame that fails to decode is still kept as currentFrame, but nothing is drawn and
            // the fps count skips it.
            if (bitmap == null)
                return;

            if (cameraReversed) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), reverseMatrix, true);
            }
            if (blur) {
                bitmap = ImageUtil.smooth(bitmap, 1);
            }
            fpsCount();

            ((Activity) context).runOnUiThread(renderTask);


            // The background image is hidden once the first decoded frame is about to be drawn.
            if (bg.getVisibility() != View.INVISIBLE) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bg.setVisibility(View.INVISIBLE);
                    }
                });
            }
            // lockCanvas gives null when the surface is not ready, and that frame is then not
            // drawn.
            Canvas canvas = screenHolder.lockCanvas();
            if (canvas == null) {
                Log.e("canvas", "null");
                return;
            }
            if(isShow3D){
                // The canvas is cleared first because the two halves do not cover the whole
                // surface.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmap, UIUtil.getBitmapSrcRect(bitmap, dstRectLeft), dstRectLeft, paint);
                canvas.drawBitmap(bitmap, UIUtil.getBitmapSrcRect(bitmap, dstRectRight), dstRectRight, paint);
            }else {
                canvas.drawBitmap(bitmap, UIUtil.getBitmapSrcRect(bitmap, dstRect), dstRect, paint);
            }
            screenHolder.unlockCanvasAndPost(canvas);

        } else {
            frame.free();
        }
    }

    /**
     * Stores one timestamp per frame in a ring of ten. From the tenth frame on, frameCursor points
     * at the oldest stamp and (frameCursor + 9) % 10 at the newest, giving nine intervals; with
     * stamps 100 ms apart the span is 0.9 s and the rate is 9 / 0.9 = 10 fps.
     */
    private void fpsCount() {
        frameTime[frameCursor] = System.currentTimeMillis();

        frameCnt++;

        frameCursor = (frameCursor + 1) % 10;

        if (frameCnt >= 10) {
            // count fps over the last ten frames
            float timeElapsed = (frameTime[(frameCursor + 9) % 10] - frameTime[frameCursor]) / 1000.0f;
            float fps = 9.0f / timeElapsed;

            renderTask.setFps(fps);
        } else if (frameCnt > 1) {
            // The first frame alone spans no time, so the rate is left as it was.
            float fps = frameCnt / ((frameTime[frameCursor - 1] - frameTime[0]) / 1000.0f);
            renderTask.setFps(fps);
        }
    }


    @Override
    public void onReadyToEncode() {
    }

    public void onPacketLoss(int miniPackets,
                             int totalMiniPackets, float rate) {
    }

    @Override
    public void onFinishEncoding() {

        // Setting this lets takeVideo start the next recording.
        recordFinished = true;

        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Restores the record icon that takeVideo set to its pressed image.
                video.setImageResource(R.drawable.video);
                Toast.makeText(context, R.string.hint_video_saved, Toast.LENGTH_SHORT).show();
            }

        });

    }

    @Override
    public void onEncodingError(int err) {
        // No file is being written, so takeVideo may start the next recording.
        recordFinished = true;
    }

    /**
     * Told when playback stops in pause or stop and when it restarts in resume.
     */
    public interface VideoCtrlCallback {
        void videoResume();

        void videoPause();
    }

}

package app.obladex.planecontroller.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Plays the MJPEG AVI files that AviEncoder writes. prepareAsync reads the frame interval, the
 * frame count and where each frame's JPEG lies in the movi list off the calling thread; start
 * begins a thread that draws one frame per interval on the holder until the last, then reports
 * completion and waits for play.
 */
public class AviDecoder {

    public interface AviDecoderListener {
        void onPrepared(AviDecoder decoder);

        void onProgress(AviDecoder decoder, int currentTimeMs, int currentFrame);

        void onCompletion(AviDecoder decoder);
    }

    private AviDecoderListener listener;
    private String path;
    private SurfaceHolder holder;
    private RandomAccessFile file;
    private Paint paint = new Paint();
    private Thread playThread;

    /**
     * Microseconds, as in the header.
     */
    private int frameInterval;
    private int frameNum;
    private long[] frameOffsets;
    private int[] frameSizes;
    /**
     * The next frame to draw.
     */
    private int currentFrame;
    private boolean playing;

    /**
     * The file alone is enough to play it; the context is not kept.
     */
    public AviDecoder(Context context) {
    }

    public void setAviDecoderListener(AviDecoderListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    prepare();
                    listener.onPrepared(AviDecoder.this);
                } catch (IOException e) {
                    Log.e("AviDecoder", "cannot read " + path, e);
                }
            }
        }, "avi prepare").start();
    }

    private synchronized void prepare() throws IOException {
        file = new RandomAccessFile(path, "r");
        frameInterval = readInt(AviEncoder.OFFSET_FRAMEINTERVAL_AVIH);
        int headerFrames = readInt(AviEncoder.OFFSET_FRAME_NUM_AVIH);
        frameOffsets = new long[headerFrames];
        frameSizes = new int[headerFrames];
        // Frame chunks follow the movi list header: "00dc", the data length, then the data.
        long position = AviEncoder.aviHead.length + AviEncoder.moviHead.length;
        long fileLength = file.length();
        for (frameNum = 0; frameNum != headerFrames && position + 8 <= fileLength; ++frameNum) {
            frameSizes[frameNum] = readInt(position + 4);
            frameOffsets[frameNum] = position + 8;
            position += 8 + frameSizes[frameNum];
        }
    }

    private int readInt(long offset) throws IOException {
        file.seek(offset);
        return Integer.reverseBytes(file.readInt());
    }

    public void start() {
        synchronized (this) {
            playing = true;
        }
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        int frame = -1;
                        synchronized (AviDecoder.this) {
                            while (!playing) {
                                AviDecoder.this.wait();
                            }
                            if (currentFrame < frameNum) {
                                // Drawn and reported under the lock, so that a reset or a seek
                                // comes before or after the whole frame.
                                frame = currentFrame++;
                                drawFrame(frame);
                                listener.onProgress(AviDecoder.this, timeOf(frame + 1), frame + 1);
                            } else {
                                playing = false;
                            }
                        }
                        if (frame < 0) {
                            listener.onCompletion(AviDecoder.this);
                            continue;
                        }
                        Thread.sleep(frameInterval / 1000);
                    }
                } catch (InterruptedException e) {
                    Log.d("AviDecoder", "released");
                }
            }
        }, "avi replay");
        playThread.start();
    }

    /**
     * After the last frame, playback starts again from the first.
     */
    public synchronized void play() {
        if (currentFrame >= frameNum) {
            currentFrame = 0;
        }
        playing = true;
        notify();
    }

    public synchronized void pause() {
        playing = false;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * While paused, the frame sought is shown at once.
     */
    public void seekTo(int frame) {
        synchronized (this) {
            currentFrame = frame;
        }
        if (!isPlaying() && frame < frameNum) {
            drawFrame(frame);
        }
    }

    /**
     * Pauses and goes back to the first frame. Reporting it makes progress already reported for
     * a later frame, and not yet shown, show the first one.
     */
    public synchronized void reset() {
        playing = false;
        currentFrame = 0;
        listener.onProgress(this, 0, 0);
    }

    public void showFirstFrame() {
        drawFrame(0);
    }

    public void release() {
        if (playThread != null) {
            playThread.interrupt();
        }
        synchronized (this) {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                Log.e("AviDecoder", "close", e);
            }
        }
    }

    public int getFrameNum() {
        return frameNum;
    }

    /**
     * Milliseconds.
     */
    public int getDuration() {
        return timeOf(frameNum);
    }

    private int timeOf(int frames) {
        return (int) ((long) frames * frameInterval / 1000);
    }

    // Draws the frame scaled to the surface; a frame that does not decode, or a surface with no
    // canvas, is skipped.
    private void drawFrame(int frame) {
        byte[] jpeg = new byte[frameSizes[frame]];
        synchronized (this) {
            try {
                file.seek(frameOffsets[frame]);
                file.readFully(jpeg);
            } catch (IOException e) {
                Log.e("AviDecoder", "cannot read frame " + frame, e);
                return;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            Log.e("canvas", "null");
            return;
        }
        Rect dstRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, UIUtil.getBitmapSrcRect(bitmap, dstRect), dstRect, paint);
        holder.unlockCanvasAndPost(canvas);
    }
}

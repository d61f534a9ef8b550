/*
 * Writes an AVI file on its own thread from JPEG frames that other threads hand in, with a status
 * field and this object's monitor coordinating the two sides. openNewFile() wakes run(), which
 * creates the file, writes the static header and list head, and reports readiness. feed() then
 * queues pooled frame buffers, which run() decodes, rescales, optionally rotates, re-encodes and
 * appends as padded chunks, recording each chunk size. closeFile() makes run() drain the queue,
 * append an index built from those sizes, close the stream, and patch sizes and counts back into
 * the header before reset() returns to IDLE. The header arrays and rate settings are static, so
 * all instances share them.
 */
package app.obladex.planecontroller.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import app.obladex.planecontroller.common.FrameBufferPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The thread must be started before openNewFile(), because only run() acts on the NEW status;
 * kill() is the only way to end the loop.
 */
public class AviEncoder extends Thread {

    /**
     * Every callback is invoked from run() on the encoder thread; onEncodingError receives one of
     * the error codes declared below.
     */
    public interface AviEncoderListener {
        void onReadyToEncode();
        void onEncodingError(int error);
        void onFinishEncoding();
    }

    /**
     * Status moves IDLE, then NEW via openNewFile(), then ENCODING once run() has written the
     * header, then MOVI_FINISHED via closeFile(), then IDX_FINISHED via writeIdx(); reset()
     * returns it to IDLE after a finished file, an error or kill().
     */
    private static final int IDLE = 0;
    private static final int NEW = 1;
    private static final int ENCODING = 2;
    private static final int MOVI_FINISHED = 3;
    private static final int IDX_FINISHED = 4;

    /**
     * Values passed to AviEncoderListener.onEncodingError.
     */
    private static final int FILE_ALREADY_EXIST = 0;
    private static final int FAIL_TO_OPEN_NEW_FILE = 1;
    private static final int ILLEGAL_ENCODER_STATUS_CHANGE = 2;
    private static final int FAIL_TO_WRITE_FILE = 3;

    /**
     * Changed only through setFPS(); FRAME_INTERVAL is derived as 1000000 / FPS, halved when
     * DOUBLE_FRAME_RATE is set.
     */
    private static int FPS = 10;
    private static int FRAME_INTERVAL = 100000;

    /**
     * Each decoded frame is scaled independently on both axes to exactly this size, so the source
     * aspect ratio is not kept.
     */
    public static int TARGET_WIDTH = 640;
    public static int TARGET_HEIGHT = 480;

    /**
     * When true, each frame is written twice and setFrameInterval() halves the interval, so the
     * chunk count doubles while the playback duration stays the same.
     */
    public static boolean DOUBLE_FRAME_RATE = true;

    /**
     * Byte positions overwritten with little-endian ints by setFrameInterval() in the array and by
     * rewriteAviHead() in the file. aviHead holds 314 bytes, so OFFSET_MOVI_SIZE (318) falls 4
     * bytes into moviHead as written to disk.
     */
    static final int OFFSET_FILE_SIZE         = 4;
    static final int OFFSET_FRAMEINTERVAL_AVIH  = 32;
    static final int OFFSET_FRAME_NUM_AVIH    = 48;
    static final int OFFSET_WIDTH_AVIH        = 64;
    static final int OFFSET_HEIGHT_AVIH       = 68;
    static final int OFFSET_FRAMEINTERVAL_STRL    = 128;
    static final int OFFSET_FRAME_NUM_STRH    = 140;
    static final int OFFSET_WIDTH_STRF        = 176;
    static final int OFFSET_HEIGHT_STRF       = 180;
    static final int OFFSET_IMAGE_SIZE        = 192;
    static final int OFFSET_MOVI_SIZE         = 318;

    // RIFF/AVI header with an MJPEG video stream and an audio stream; sizes and counts are patched later
    static final byte[] aviHead = {
            0x52, 0x49, 0x46, 0x46, 0x26, (byte)0xa9, 0x09, 0x00, 0x41, 0x56, 0x49, 0x20, 0x4c, 0x49, 0x53, 0x54,
            0x26, 0x01, 0x00, 0x00, 0x68, 0x64, 0x72, 0x6c, 0x61, 0x76, 0x69, 0x68, 0x38, 0x00, 0x00, 0x00,
            (byte)0xa0, (byte)0x86, 0x01, 0x00, 0x5d, (byte)0x3e, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x01, 0x00, 0x00,
            0x1e, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x02, 0x00, 0x00, 0x20, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x4c, 0x49, 0x53, 0x54, 0x74, 0x00, 0x00, 0x00,
            0x73, 0x74, 0x72, 0x6c, 0x73, 0x74, 0x72, 0x68, 0x38, 0x00, 0x00, 0x00, 0x76, 0x69, 0x64, 0x73,
            0x4d, 0x4a, 0x50, 0x47, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            (byte)0xa0, (byte)0x86, 0x01, 0x00, 0x40, 0x42, 0x0f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1e, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x73, 0x74, 0x72, 0x66, 0x28, 0x00, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00,
            0x00, 0x02, 0x00, 0x00, 0x20, 0x01, 0x00, 0x00, 0x01, 0x00, 0x18, 0x00, 0x4d, 0x4a, 0x50, 0x47,
            0x00, (byte)0xc0, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x4c, 0x49, 0x53, 0x54, (byte)0x5e, 0x00, 0x00, 0x00, 0x73, 0x74, 0x72, 0x6c,
            0x73, 0x74, 0x72, 0x68, 0x38, 0x00, 0x00, 0x00, 0x61, 0x75, 0x64, 0x73, 0x01, 0x00, 0x00, 0x00,
            0x01, 0x00, 0x00, 0x00, 0x40, 0x1f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x7d, 0x00, 0x00, 0x00,
            0x40, 0x42, 0x0f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x73, 0x74, 0x72, 0x66, (byte)0x12, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x40, 0x1f, 0x00, 0x00,
            (byte)0x80, 0x3e, 0x00, 0x00,
            0x02, 0x00, 0x10, 0x00,
            0x00, 0x00,
    };

    /**
     * Written right after aviHead; its size bytes are patched on disk by rewriteAviHead(), never
     * in this array.
     */
    static byte[] moviHead = {
            0x4c, 0x49, 0x53, 0x54,
            0x04, (byte)0xa6, 0x09, 0x00,
            0x6d, 0x6f, 0x76, 0x69
    };

    /**
     * Tag that opens each frame chunk in writeFrameData(); idxEntryHead starts with the same four
     * bytes.
     */
    static byte[] frameHead = {
            0x30,0x30,
            0x64, 0x63
    };

    /**
     * writeIdx() overwrites the last four bytes with entry count × 16 before each write, so this
     * shared array changes with every file.
     */
    static byte[] idxHead = {
            0x69, 0x64, 0x78, 0x31,
            (byte)0xe0, (byte)0x01, 0x00, 0x00
    };


    /**
     * First 8 of the 16 bytes of each index entry; writeIdx() follows it with the chunk offset and
     * length.
     */
    static byte[] idxEntryHead = {
            0x30,0x30,
            0x64, 0x63,
            0x10, 0, 0, 0
    };


    /**
     * Set in run() for each new recording; rewriteAviHead() rebuilds its own File from filename.
     */
    private File file;
    private String filename;
    private boolean reversed;
    /**
     * Set in run() and cleared only by kill().
     */
    private boolean running;
    private FileOutputStream fos;
    /**
     * Zero bytes used as padding; calculateBytesToFill() returns at most 255, so 256 bytes always
     * cover it.
     */
    private byte[] dummy = new byte[256];
    /**
     * Filled by feed() on caller threads and emptied by run() or reset(); the blocking queue lets
     * both sides add and poll without holding this object's lock.
     */
    private Queue<FrameBufferPool.FrameBuffer> frames = new LinkedBlockingQueue<>();
    /**
     * One padded length per written chunk, in file order; a doubled frame adds two equal entries.
     * Feeds writeIdx() and rewriteAviHead().
     */
    private List<Integer> frameSizes = new ArrayList<>();
    /**
     * Written by caller threads and by run(); the changes that must wake run() are made while
     * holding this object's lock.
     */
    private int status = IDLE;
    private AviEncoderListener listener;
    private Matrix reverseMatrix = new Matrix();

    public AviEncoder() {
        reverseMatrix.postRotate(180);
    }

    /**
     * Rewrites the shared static header, so the new rate applies to files opened afterwards; a
     * file already open keeps the interval written when it was opened.
     */
    public static void setFPS( int FPS ) {
        AviEncoder.FPS = FPS;
        setFrameInterval();
    }

    /**
     * Example with FPS 10 and doubling: 1000000 / 10 / 2 = 50000 = 0xC350, stored as 0x50, 0xC3,
     * 0x00, 0x00 at both interval offsets. Integer division truncates, and an FPS of 0 throws
     * ArithmeticException.
     */
    private static void setFrameInterval() {
        Log.e( "avi encoder", "fps " + FPS );
        if ( AviEncoder.DOUBLE_FRAME_RATE ) {
            AviEncoder.FRAME_INTERVAL = 1000000 / FPS / 2;
        } else {
            AviEncoder.FRAME_INTERVAL = 1000000 / FPS;
        }

        byte[] input = new byte[4];
        input[ 0 ] = ( byte ) ( AviEncoder.FRAME_INTERVAL & 0x000000FF );
        input[ 1 ] = ( byte ) ( ( AviEncoder.FRAME_INTERVAL & 0x0000FF00 ) >> 8 );
        input[ 2 ] = ( byte ) ( ( AviEncoder.FRAME_INTERVAL & 0x00FF0000 ) >> 16 );
        input[ 3 ] = ( byte ) ( ( AviEncoder.FRAME_INTERVAL & 0xFF000000 ) >> 24 );

        for ( int i = 0; i != 4; i++ ) {
            aviHead[ OFFSET_FRAMEINTERVAL_AVIH + i ] = input[ i ];
            aviHead[ OFFSET_FRAMEINTERVAL_STRL + i ] = input[ i ];
        }

        // Only rates 13 and 11 replace the size fields; any other rate leaves the sizes the shared
        // array already holds.
        if ( AviEncoder.FPS == 13 ) {
            for ( int i = 0; i != 4; i++ ) {
                aviHead[ OFFSET_WIDTH_AVIH + i ]  = width_12W[ i ];
                aviHead[ OFFSET_HEIGHT_AVIH + i ] = height_12W[ i ];
                aviHead[ OFFSET_WIDTH_STRF + i ]  = width_12W[ i ];
                aviHead[ OFFSET_HEIGHT_STRF + i ] = height_12W[ i ];
                aviHead[ OFFSET_IMAGE_SIZE + i ]  = image_size_12W[ i ];
            }
        } else if ( AviEncoder.FPS == 11 ) {
            for ( int i = 0; i != 4; i++ ) {
                aviHead[ OFFSET_WIDTH_AVIH + i ]  = width_11FPS[ i ];
                aviHead[ OFFSET_HEIGHT_AVIH + i ] = height_11FPS[ i ];
                aviHead[ OFFSET_WIDTH_STRF + i ]  = width_11FPS[ i ];
                aviHead[ OFFSET_HEIGHT_STRF + i ] = height_11FPS[ i ];
                aviHead[ OFFSET_IMAGE_SIZE + i ]  = image_size_11FPS[ i ];
            }
        }


    }

    // Little-endian header values for the supported video sizes
    static final byte[] width_12W = { ( byte ) 0xc0, ( byte ) 0x1, ( byte ) 0x0, ( byte ) 0x0 };
    static final byte[] height_12W = { ( byte ) 0x0, ( byte ) 0x1, ( byte ) 0x0, ( byte ) 0x0 };
    static final byte[] image_size_12W = { ( byte ) 0x0, ( byte ) 0x40, ( byte ) 0x5, ( byte ) 0x0 };

    static final byte[] width_11FPS = { ( byte ) 0x80, ( byte ) 0x2, ( byte ) 0x0, ( byte ) 0x0 };
    static final byte[] height_11FPS = { ( byte ) 0xe0, ( byte ) 0x1, ( byte ) 0x0, ( byte ) 0x0 };
    static final byte[] image_size_11FPS = { ( byte ) 0x0, ( byte ) 0x10, ( byte ) 0xe, ( byte ) 0x0 };

    static final byte[] width_15W = { ( byte ) 0xc0, ( byte ) 0x2, ( byte ) 0x0, ( byte ) 0x0 };
    static final byte[] height_15W = { ( byte ) 0x20, ( byte ) 0x1, ( byte ) 0x0, ( byte ) 0x0 };
    static final byte[] image_size_15W = { ( byte ) 0x0, ( byte ) 0xc0, ( byte ) 0x6, ( byte ) 0x0 };

    public void setAviEncoderListener(AviEncoderListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        running = true;

        while (running) {
            try {
                // A request made before the wait is taken without waiting.
                if (status == IDLE || status == NEW) {
                    // Status is checked again under the lock because openNewFile() sets NEW under
                    // the same lock, so its notify() cannot fall between the check and wait().
                    synchronized (this) {
                        Log.e("avi encoder", "waiting IDLE");
                        if (status == IDLE && running) wait();
                    }

                    if (status == NEW) {
                        Log.e("avi encoder", "opening new file");
                        filename = FileUtil.generateFilename(1);
                        file = new File(FileUtil.VIDEO_PATH + "/" + filename);

                        // An existing file is never overwritten; the request is reported and
                        // dropped.
                        if (file.exists()) {
                            if (listener != null) {
                                listener.onEncodingError(FILE_ALREADY_EXIST);
                            }
                            reset();

                        } else {
                            try {
                                // The header is written and status becomes ENCODING before
                                // onReadyToEncode, so feed() accepts frames as soon as the
                                // listener is told.
                                file.createNewFile();
                                fos = new FileOutputStream(file);
                                writeHead();
                                status = ENCODING;

                                Log.e("avi encoder", "waiting for encoding");
                                if (listener != null) {
                                    listener.onReadyToEncode();
                                }

                            } catch (IOException io) {
                                io.printStackTrace();
                                if (listener != null) {
                                    listener.onEncodingError(FAIL_TO_OPEN_NEW_FILE);
                                }
                                reset();
                            }
                        }

                    } else {
                        if (listener != null) {
                            listener.onEncodingError(ILLEGAL_ENCODER_STATUS_CHANGE);
                        }
                        reset();
                    }
                }

                // After closeFile(), frames still queued are encoded before the index is written,
                // because this branch runs while the queue is non-empty.
                if (status == ENCODING || (status == MOVI_FINISHED && !frames.isEmpty())) {
                    if (frames.isEmpty()) {
                        synchronized (this) {
                            Log.e("avi encoder", "waiting frame");
                            // Checked again under the lock, so a frame or closeFile() just before
                            // is not missed. The loop then restarts so that status and the queue
                            // are checked again.
                            if (frames.isEmpty() && status == ENCODING) wait();
                            continue;
                        }
                    }

                    // A null result only sends the loop back to re-check status.
                    FrameBufferPool.FrameBuffer nextFrame = frames.poll();
                    if (nextFrame == null) {
                        continue;
                    }
                    // A frame that does not decode as an image is released and skipped, so it adds
                    // no chunk and no size entry.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(nextFrame.bytes(), 0, nextFrame.size());
                    if (bitmap == null) {
                        nextFrame.free();
                        continue;
                    }

                    Matrix matrix = new Matrix();
                    // Example: a 1280×720 source gets factors 0.5 and 0.6667, giving 640×480;
                    // rotation by 180 degrees is applied after scaling.
                    matrix.postScale((float) TARGET_WIDTH / (float) bitmap.getWidth(), (float) TARGET_HEIGHT / (float) bitmap.getHeight());
                    if (reversed) {
                        matrix.postRotate(180);
                    }
                    // Filtering is off, so scaling uses nearest-neighbour sampling.
                    Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encoding at JPEG quality 100 means the chunk size depends on the
                    // re-encoded image, not on the incoming buffer.
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytes = stream.toByteArray();
                    // Both bitmaps are recycled only after compress() has produced the bytes.
                    bitmap.recycle();
                    scaled.recycle();

                    int length = bytes.length;
                    // Example: 1000 JPEG bytes give a 16-byte fill, so the chunk declares 1016.
                    int offset = calculateBytesToFill(length);

                    try {
                        // Each call adds its own entry to frameSizes, so a doubled frame appears
                        // twice in the index and the frame count.
                        writeFrameData(bytes, length + offset, offset);
                        if (AviEncoder.DOUBLE_FRAME_RATE) {
                            writeFrameData(bytes, length + offset, offset);
                        }
                    } finally {
                        // Balances the use() call in feed(), so the buffer is released only after
                        // its bytes have been written, or their write has failed.
                        nextFrame.free();
                    }

                } else if (status == MOVI_FINISHED) {
                    // writeIdx() sets IDX_FINISHED, so the block below runs in the same pass,
                    // after the stream is flushed and closed.
                    writeIdx();
                    fos.flush();
                    fos.close();
                }

                if (status == IDX_FINISHED) {
                    Log.e("avi encoder", "idx finished");
                    // Patching needs the stream closed first, because it reopens the file with
                    // RandomAccessFile and seeks back into the header.
                    rewriteAviHead();
                    // reset() runs before onFinishEncoding, so a listener calling openNewFile()
                    // from that callback finds status IDLE and is accepted.
                    reset();
                    if (listener != null) {
                        listener.onFinishEncoding();
                    }
                }

            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
                // A failed write ends the file, so nothing is written to it again.
                if (listener != null) {
                    listener.onEncodingError(FAIL_TO_WRITE_FILE);
                }
                reset();
            }
        }
    }

    /**
     * Does not close fos; a stream left open here is closed only by kill() or the normal finish
     * path.
     */
    private void reset() {
        synchronized (this) {
            this.status = IDLE;
            // Queued frames are released, balancing the use() call in feed().
            for (FrameBufferPool.FrameBuffer frame; (frame = frames.poll()) != null; ) {
                frame.free();
            }
            this.frameSizes.clear();
        }
    }

    private void writeHead() throws IOException {
        fos.write(aviHead);
        fos.write(moviHead);
    }

    /**
     * length already includes the padding, and is written little-endian after the tag;
     * fos.write(int) keeps only the low 8 bits of each shifted value. Example: 1016 = 0x3F8 gives
     * F8 03 00 00, then the JPEG bytes, then 16 zero bytes.
     */
    private void writeFrameData(byte[] bytes, int length, int offset) throws IOException {
        frameSizes.add(length);

        fos.write(frameHead);
        fos.write(length & 0x000000FF);
        fos.write((length & 0x0000FF00) >> 8);
        fos.write((length & 0x00FF0000) >> 16);
        fos.write((length & 0xFF000000) >> 24);
        fos.write(bytes, 0, bytes.length);
        if (offset > 0) {
            fos.write(dummy, 0, offset);
        }
    }

    /**
     * Must run after the last chunk and before the stream closes; the index is appended right
     * after the frame data.
     */
    private void writeIdx() throws IOException {
        // Each entry is 16 bytes, so three chunks give 48.
        int indexBytes = frameSizes.size() * 16;
        idxHead[4] = (byte) (indexBytes & 0x000000FF);
        idxHead[5] = (byte) ((indexBytes & 0x0000FF00) >> 8);
        idxHead[6] = (byte) ((indexBytes & 0x00FF0000) >> 16);
        idxHead[7] = (byte) ((indexBytes & 0xFF000000) >> 24);
        fos.write(idxHead);

        byte[] indexInputBytes = new byte[4];
        byte[] indexLengthBytes = new byte[4];
        int startPoint = 4;
        for (int i = 0; i != frameSizes.size(); i++) {
            fos.write(idxEntryHead);

            indexInputBytes[0] = (byte) (startPoint & 0x000000FF);
            indexInputBytes[1] = (byte) ((startPoint & 0x0000FF00) >> 8);
            indexInputBytes[2] = (byte) ((startPoint & 0x00FF0000) >> 16);
            indexInputBytes[3] = (byte) ((startPoint & 0xFF000000) >> 24);
            int length = frameSizes.get(i);
            indexLengthBytes[0] = (byte) (length & 0x000000FF);
            indexLengthBytes[1] = (byte) ((length & 0x0000FF00) >> 8);
            indexLengthBytes[2] = (byte) ((length & 0x00FF0000) >> 16);
            indexLengthBytes[3] = (byte) ((length  & 0xFF000000) >> 24);
            fos.write(indexInputBytes);
            fos.write(indexLengthBytes);
            // Each entry's offset is the previous one plus the chunk length plus its 8-byte tag
            // and size. Example: the first chunk is at 4; a 1016-byte chunk moves the next to
            // 1028.
            startPoint = startPoint + length + 8;
        }
        status = IDX_FINISHED;
    }

    // Writes the final file size, frame count and movi list size into the header
    private void rewriteAviHead() throws IOException {
        // If the file no longer exists, nothing is patched and the method returns without error.
        File file = new File(FileUtil.VIDEO_PATH + "/" + filename);
        if (file.exists()) {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            try {
                int moviBytes = 0;
                for (int i = 0; i != frameSizes.size(); i++) {
                    moviBytes += frameSizes.get(i);
                }
                // Adds 8 bytes of tag and size per chunk. Example: two 1016-byte chunks give 2032
                // + 16 = 2048.
                moviBytes += frameSizes.size() * 8;
                // Continuing the example: 2048 + 290 + 32 + 36 = 2406 is written at
                // OFFSET_FILE_SIZE.
                int fileSize = moviBytes + 290 + frameSizes.size() * 16 + 36;

                byte[] fileSizeBytes = new byte[4];
                fileSizeBytes[0] = (byte) (fileSize & 0x000000FF);
                fileSizeBytes[1] = (byte) ((fileSize & 0x0000FF00) >> 8);
                fileSizeBytes[2] = (byte) ((fileSize & 0x00FF0000) >> 16);
                fileSizeBytes[3] = (byte) ((fileSize & 0xFF000000) >> 24);
                randomAccessFile.seek(OFFSET_FILE_SIZE);
                randomAccessFile.write(fileSizeBytes);

                // Counts chunks, so with DOUBLE_FRAME_RATE it is twice the number of frames fed.
                int frameNumber = frameSizes.size();
                byte frameNumByte[] = new byte[] {
                        (byte) (frameNumber & 0xFF),
                        (byte) ((frameNumber & 0xFF00) >> 8),
                        (byte) ((frameNumber & 0xFF0000) >> 16),
                        (byte) ((frameNumber & 0xFF000000) >> 24)
                };
                randomAccessFile.seek(OFFSET_FRAME_NUM_AVIH);
                randomAccessFile.write(frameNumByte);

                randomAccessFile.seek(OFFSET_FRAME_NUM_STRH);
                randomAccessFile.write(frameNumByte);

                byte[] byteLength = new byte[4];
                // Continuing the example: 2048 + 4 = 2052 is written at OFFSET_MOVI_SIZE.
                int length = moviBytes + 4;
                byteLength[0] = (byte) (length & 0x000000FF);
                byteLength[1] = (byte) ((length & 0x0000FF00) >> 8);
                byteLength[2] = (byte) ((length & 0x00FF0000) >> 16);
                byteLength[3] = (byte) ((length & 0xFF000000) >> 24);
                randomAccessFile.seek(OFFSET_MOVI_SIZE);
                randomAccessFile.write(byteLength);
            } finally {
                randomAccessFile.close();
            }
        }
    }

    // Padding that brings the frame data length to 248 modulo 256
    private int calculateBytesToFill(int size) {
        // Examples: size 1000 gives x = 232 and a fill of 16 (total 1016); size 250 gives x = 250
        // and a fill of 256 − 250 + 248 = 254 (total 504); x = 248 gives 0. Each total is 248
        // modulo 256, so with the 8-byte tag and size each chunk ends on a multiple of 256.
        int x = size % 256;
        int offset;
        if (x < 248) {
            offset = 248 - x;
        } else if (x > 248){
            offset = 256 - x + 248;
        } else {
            offset = x - 248;
        }
        return offset;
    }

    /**
     * Ignored unless the encoder is IDLE; the status check is made before taking the lock.
     */
    public void openNewFile() {
        if (status == IDLE) {
            synchronized (this) {
                Log.e("avi encoder", "open new file command");
                status = NEW;
                notify();
            }
        }
    }

    /**
     * Frames offered while not ENCODING are dropped without use(), so the caller still holds the
     * only claim on them.
     */
    public void feed(FrameBufferPool.FrameBuffer frame) {
        if (status == ENCODING) {
            // Marks the buffer in use before queuing, so it is not released while it waits; run()
            // or reset() releases it later.
            frame.use();
            frames.add(frame);
            synchronized (this) {
                notify();
            }
        }
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Ignored unless ENCODING; run() then drains the queue and finishes the file.
     */
    public void closeFile() {
        if (status == ENCODING) {
            Log.e("avi encoder", "close file command");

            synchronized (this) {
                status = MOVI_FINISHED;
                notify();
            }
        }
    }

    /**
     * Holds the lock while it discards any recording in progress, deleting its file and closing
     * its stream, then clears running and notifies so a waiting run() wakes and leaves its loop.
     */
    public synchronized void kill() {
        if (status != IDLE) {
            reset();
            try {
                if (file.exists()) {
                    file.delete();
                    fos.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        running = false;
        notify();
    }

    public void setVideoWidth( int width ) {

    }

    public void setVideoHeight( int height ) {

    }

    public void setFrameRate( int frameRate ) {

    }
}

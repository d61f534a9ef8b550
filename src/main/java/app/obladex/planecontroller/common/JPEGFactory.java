/*
 * Cuts a stream of byte chunks into whole JPEG frames and passes each frame to a callback in a
 * pooled buffer. A two-state scanner looks for the 0xFF 0xD8 start marker, then copies bytes into
 * a working buffer until 0xFF 0xD9. A frame is delivered only if its length equals the size the
 * caller passed with the chunk. lastByte carries the previous chunk's final byte, so a marker
 * split across two chunks is still found. reset drops a partial frame, and close releases the
 * pool.
 */
package app.obladex.planecontroller.common;

import android.util.Log;

public class JPEGFactory {
    private static final byte INCOMPLETE_BYTE = (byte) 0xFF;

    private static final byte[] JPEG_HEAD_SEG = new byte[]{(byte) 0xFF, (byte) 0xD8};
    private static final byte[] JPEG_TAIL_SEG = new byte[]{(byte) 0xFF, (byte) 0xD9};
    private static final byte[] DUMMY_SEG = new byte[]{(byte) 0xFF, (byte) 0xFE};

    /**
     * The size of a pool buffer, so any frame assembled here fits alloc. Longer frames are
     * discarded by reset().
     */
    private static final int BUFFER_SIZE = FrameBufferPool.FrameBuffer.MAX_BUFFER_SIZE;
    private static final int MAX_FRAME_BUFFER_NUM = 20;

    private static final int WAITING_FOR_HEAD = 0;
    private static final int WAITING_FOR_TAIL = 1;

    /**
     * WAITING_FOR_HEAD or WAITING_FOR_TAIL; it persists between calls to processRawData.
     */
    private int status;
    /**
     * The byte scanned just before the current offset; it is set at the end of each chunk and
     * after each marker.
     */
    private byte lastByte;
    private byte[] buffer;
    private int size;

    private FrameBufferPool frameBufferPool;

    private JPEGCallback callback;

    /**
     * Expected total frame length, both markers included, taken from the latest processRawData
     * call.
     */
    private int supposedSize;

    public JPEGFactory() {
        buffer = new byte[BUFFER_SIZE];
        // Starts with 5 pooled buffers and may grow to 20.
        frameBufferPool = new FrameBufferPool(5, MAX_FRAME_BUFFER_NUM);
    }

    public void close() {
        frameBufferPool.release();
    }

    public void setCallback(JPEGCallback callback) {
        this.callback = callback;
    }

    public void reset() {
        size = 0;
        status = WAITING_FOR_HEAD;
    }

    /**
     * length is used as the end index in data, not as a count from offset: scanning runs from
     * offset up to length - 1.
     */
    public void processRawData(byte[] data, int offset, int length, int supposedSize) {
        this.supposedSize = supposedSize;
        switch (status) {
            case WAITING_FOR_HEAD:
                searchHead(data, offset, length);
                break;
            case WAITING_FOR_TAIL:
                searchTail(data, offset, length);
                break;
        }
    }

    private void searchHead(byte[] data, int offset, int length) {
        status = WAITING_FOR_HEAD;

        // Nothing left to scan. The chunk's last byte is kept, so a head split across chunks is
        // caught on the next call.
        if (offset >= length) {
            lastByte = data[length - 1];
            return;
        }

        // The previous chunk ended with 0xFF and this one starts with 0xD8.
        if (lastByte == JPEG_HEAD_SEG[0] && data[offset] == JPEG_HEAD_SEG[1]) {
            buffer[0] = lastByte;
            buffer[1] = lastByte = data[offset];
            size = 2;
            status = WAITING_FOR_TAIL;

            searchTail(data, offset + 1, length);
            return;
        }

        // Stops one short of the end because each test also reads data[i + 1]; the final byte is
        // left in lastByte for the next chunk.
        for (int i = offset; i != (length - 1); ++i) {
            if (data[i] == JPEG_HEAD_SEG[0] && data[i + 1] == JPEG_HEAD_SEG[1]) {
                buffer[0] = data[i];
                buffer[1] = lastByte = data[i + 1];
                size = 2;
                status = WAITING_FOR_TAIL;

                searchTail(data, i + 2, length);
                return;
            }
        }
        lastByte = data[length - 1];
    }

    private void searchTail(byte[] data, int offset, int length) {
        // nothing left to scan
        if (offset >= length) {
            return;
        }

        // 0xFF 0xD8 also ends the scan here, so a fresh start marker inside a frame is caught.
        if (lastByte == JPEG_TAIL_SEG[0] && (data[offset] == JPEG_TAIL_SEG[1] || data[offset] == JPEG_HEAD_SEG[1])) {
            // tail segment is divided into two parts
            // process cross boundary of 2 byte arrays
            if (size >= BUFFER_SIZE) {
                reset();
                return;
            }
            buffer[size++] = data[offset];
            // Example: with supposedSize 1000, the frame is copied out when 0xD9 lands as byte
            // 1000; a 0xD9 frame of any other length is logged and dropped.
            if (data[offset] == JPEG_TAIL_SEG[1] && size == supposedSize) {
                // fetch can block once all 20 pool buffers are held. The callback receives the
                // frame and must free it.
                // fetch gives null if interrupted, and then the frame is dropped.
                FrameBufferPool.FrameBuffer newFrame = frameBufferPool.fetch();
                if (newFrame != null) {
                    newFrame.alloc(buffer, 0, size);
                    callback.yield(newFrame);
                }
            } else {
                if (data[offset] == JPEG_HEAD_SEG[1]) {
                    // a new head segment: restart the frame from it
                    size = 2;
                    buffer[0] = JPEG_HEAD_SEG[0];
                    buffer[1] = JPEG_HEAD_SEG[1];
                    lastByte = JPEG_HEAD_SEG[1];
                    searchTail(data, offset + 1, length);
                    return;
                } else {
                    Log.e("size", size + " " + supposedSize);
                }
            }
            // After a tail, the rest of the chunk is searched for the next head.
            searchHead(data, offset + 1, length);
            return;
        }

        // i is declared outside the loop so the check after it can tell whether the loop ran to
        // the end or broke on a marker.
        int i = offset;
        for (; i != (length - 1); ++i) {
            // A frame that would outgrow the 60 KB buffer is dropped, the scanner goes back to
            // head search, and the rest of this chunk is skipped.
            if (size >= BUFFER_SIZE) {
                reset();
                return;
            }
            // Each scanned byte, including a marker's 0xFF, is copied before the marker test.
            buffer[size++] = data[i];
            if (data[i] == JPEG_TAIL_SEG[0] && (data[i + 1] == JPEG_TAIL_SEG[1] || data[i + 1] == JPEG_HEAD_SEG[1])) {
                if (size >= BUFFER_SIZE) {
                    reset();
                    return;
                }
                buffer[size++] = data[i + 1];
                if (data[i + 1] == JPEG_TAIL_SEG[1] && size == supposedSize) {
                    FrameBufferPool.FrameBuffer newFrame = frameBufferPool.fetch();
                    if (newFrame != null) {
                        newFrame.alloc(buffer, 0, size);
                        callback.yield(newFrame);
                    }
                } else {
                    if (data[i + 1] == JPEG_HEAD_SEG[1]) {
                        // a new head segment: restart the frame from it
                        size = 2;
                        buffer[0] = JPEG_HEAD_SEG[0];
                        buffer[1] = JPEG_HEAD_SEG[1];
                        lastByte = JPEG_HEAD_SEG[1];
                        searchTail(data, i + 2, length);
                        return;
                    } else {
                        Log.e("size", size + " " + supposedSize + " " + buffer[0] + " " + buffer[1] + " " + buffer[size - 2] + " " + buffer[size - 1]);
                    }
                }
                // searchHead scans the rest of the chunk and sets lastByte, so the loop breaks and
                // the step below is skipped.
                searchHead(data, i + 2, length);
                break;
            }
        }

        if (i == (length - 1)) {
            // no tail segment found
            if (size >= BUFFER_SIZE) {
                reset();
                return;
            }
            // The final byte is stored but not tested here; kept in lastByte, it is matched
            // against the next chunk's first byte.
            buffer[size++] = data[length - 1];
            lastByte = data[length - 1];
        }
    }

    /**
     * Formats length bytes from start as two-digit lowercase hex, each followed by a space: {0x0A,
     * 0xFF} gives "0a ff ". Returns null for a null or empty array.
     */
    public static String bytesToHexString(byte[] src, int start, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            int v = src[start + i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * frameBuffer holds size() valid bytes and a holder count of one.
     */
    public interface JPEGCallback {
        void yield(FrameBufferPool.FrameBuffer frameBuffer);
    }
}

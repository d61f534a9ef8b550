/*
 * Hands out reusable 60 KB byte buffers for frames and takes them back when their users are done.
 * fetch takes an idle buffer, grows the pool up to its capacity, or else waits until a buffer is
 * returned. Each buffer counts its holders and returns itself through recycle when the last holder
 * calls free, which wakes a waiting fetch. All pool methods synchronize on the pool, which is also
 * the monitor fetch waits on.
 */
package app.obladex.planecontroller.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameBufferPool {
    /**
     * Every buffer ever created, idle or in use; the queue holds only the idle ones.
     */
    private List<FrameBuffer> bufferList;
    private Queue<FrameBuffer> bufferQueue;

    /**
     * Buffers created so far; fetch never creates more than capacity.
     */
    private int size;
    private int capacity;

    public FrameBufferPool(int initialBufferNum, int maxBufferNum) {
        capacity = maxBufferNum;
        bufferList = new ArrayList<>();
        bufferQueue = new LinkedBlockingQueue<>();
        for (size = 0; size != initialBufferNum; ++size) {
            FrameBuffer newBuffer = new FrameBuffer(this);
            bufferList.add(newBuffer);
            bufferQueue.offer(newBuffer);
        }
    }

    public synchronized FrameBuffer fetch() {
        FrameBuffer fb = null;
        if (!bufferQueue.isEmpty()) {
            fb = bufferQueue.poll();
        } else if (size < capacity) {
            fb = new FrameBuffer(this);
            size++;
            bufferList.add(fb);
        } else {
            try {
                while (bufferQueue.isEmpty()) {
                    // wait releases the monitor so recycle can enter, add a buffer and notify; the
                    // loop checks again in case the queue is empty on waking.
                    wait();
                }
                fb = bufferQueue.poll();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interrupt fb stays null and the interrupt flag is restored, so the caller
                // gets null and must handle it.
                Thread.currentThread().interrupt();
            }
        }
        if (fb != null) {
            // A fetched buffer starts with one holder; each extra holder needs one more use call.
            fb.use();
        }
        return fb;
    }

    public synchronized void recycle(FrameBuffer buffer) {
        // After release the queue is null, so buffers freed later are dropped instead of reused.
        if (bufferQueue != null) {
            bufferQueue.offer(buffer);
            // One buffer was added, so waking one waiter is enough.
            notify();
        }
    }

    public synchronized void release() {
        bufferList.clear();
        bufferList = null;
        bufferQueue.clear();
        bufferQueue = null;
    }

    public static class FrameBuffer {
        public static final int MAX_BUFFER_SIZE = 60 * 1024; // 60 KB

        /**
         * Weak, so a buffer still held elsewhere does not keep the pool alive; if the pool is
         * gone, free just drops the buffer.
         */
        WeakReference<FrameBufferPool> owner;
        byte[] buffer;
        /**
         * Number of valid bytes in buffer; bytes() returns the whole array, so readers must stop
         * at size().
         */
        int size;

        int count;

        private FrameBuffer(FrameBufferPool pool) {
            owner = new WeakReference<>(pool);
            buffer = new byte[MAX_BUFFER_SIZE];
            size = 0;
            count = 0;
        }

        public void alloc(byte[] data, int start, int length) {
            // length must be at most MAX_BUFFER_SIZE (61440), or arraycopy throws.
            System.arraycopy(data, start, buffer, 0, length);
            size = length;
        }

        public void use() {
            ++count;
        }

        public void free() {
            // The last holder's free clears the size and returns the buffer to the pool.
            if (--count <= 0) {
                size = 0;
                FrameBufferPool pool;
                if ((pool = owner.get()) != null) {
                    pool.recycle(this);
                }
            }
        }

        public byte[] bytes() {
            return buffer;
        }

        public int size() {
            return size;
        }
    }
}

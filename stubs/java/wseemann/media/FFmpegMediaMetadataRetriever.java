// Stand-in for FFmpegMediaMetadataRetriever (its AAR's native libraries do not load here): reads
// the first frame and the duration of an MJPEG AVI file by walking its RIFF chunks. Like the
// library, it refuses a file that it cannot read with an IllegalArgumentException.
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FFmpegMediaMetadataRetriever {
    private long durationMs;
    private Bitmap firstFrame;

    public void setDataSource(String path) {
        durationMs = 0;
        firstFrame = null;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.readInt() != 0x52494646) {
                throw new IOException("not a RIFF file");
            }
            readChunks(file, 12, file.length());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    // Walks the chunks between start and end, entering LIST chunks, until the first video frame.
    private void readChunks(RandomAccessFile file, long start, long end) throws IOException {
        long position = start;
        while (firstFrame == null && position + 8 <= end) {
            file.seek(position);
            byte[] id = new byte[4];
            file.readFully(id);
            String name = new String(id, "US-ASCII");
            long size = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
            if (name.equals("LIST")) {
                readChunks(file, position + 12, Math.min(position + 8 + size, end));
            } else if (name.equals("avih")) {
                int microSecPerFrame = Integer.reverseBytes(file.readInt());
                file.skipBytes(12);
                int totalFrames = Integer.reverseBytes(file.readInt());
                durationMs = (long) microSecPerFrame * totalFrames / 1000;
            } else if (name.endsWith("dc") && position + 8 + size <= end) {
                byte[] data = new byte[(int) size];
                file.readFully(data);
                firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            position += 8 + size + (size & 1);
        }
    }

    public void release() {
        firstFrame = null;
    }

    public Bitmap getFrameAtTime() {
        return firstFrame;
    }

    /**
     * Only "duration" (milliseconds) is known; other keys give null.
     */
    public String extractMetadata(String key) {
        return "duration".equals(key) ? String.valueOf(durationMs) : null;
    }
}

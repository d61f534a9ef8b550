package app.obladex.planecontroller.udp;

import android.net.wifi.WifiManager;
import android.util.Log;

import app.obladex.planecontroller.common.FrameBufferPool;
import app.obladex.planecontroller.common.JPEGFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Receives everything the plane sends to the app's port on its own thread. The first byte of each
 * datagram says what it carries: an ack ([KIND_ACK, command type, data...]), a plane command
 * ([KIND_CMD, type, payload...]) or a video chunk ([KIND_VIDEO, frame length as 4 big-endian
 * bytes, JPEG bytes...]), which JPEGFactory puts together into frames.
 */
public class UdpRecvSocket {
    public static final int PORT = 8081;

    public static final byte KIND_ACK = 0x01;
    public static final byte KIND_CMD = 0x02;
    public static final byte KIND_VIDEO = 0x03;

    private static final int MAX_DATAGRAM_SIZE = 2048;

    private WifiManager.MulticastLock multicastLock;
    private JPEGFactory jpegFactory;
    private AckRecvListener ackRecvListener;
    private CmdRecvListener cmdRecvListener;
    private DatagramSocket socket;

    public UdpRecvSocket(WifiManager.MulticastLock multicastLock) {
        this.multicastLock = multicastLock;
        // Not reference counted, so a pause without a resume before it does not under-lock.
        multicastLock.setReferenceCounted(false);
        jpegFactory = new JPEGFactory();
    }

    public void setJpegRecvListener(final JpegRecvListener listener) {
        jpegFactory.setCallback(new JPEGFactory.JPEGCallback() {
            @Override
            public void yield(FrameBufferPool.FrameBuffer frameBuffer) {
                listener.onFrameReceived(frameBuffer);
            }
        });
    }

    public void setCmdRecvListener(CmdRecvListener listener) {
        cmdRecvListener = listener;
    }

    public void setAckRecvListener(AckRecvListener listener) {
        ackRecvListener = listener;
    }

    /**
     * Binds the app's port and starts the receiving thread. The thread ends when close() closes
     * the socket, and then closes the JPEG factory.
     */
    public void receive() {
        try {
            socket = new DatagramSocket(PORT);
        } catch (SocketException e) {
            Log.e("udp recv", "cannot bind port " + PORT, e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    while (true) {
                        packet.setLength(buffer.length);
                        socket.receive(packet);
                        dispatch(buffer, packet.getLength());
                    }
                } catch (IOException e) {
                    Log.d("udp recv", "closed");
                }
                jpegFactory.close();
            }
        }, "udp recv").start();
    }

    // Acks and commands are copied, since their listeners keep them beyond the next datagram.
    private void dispatch(byte[] data, int length) {
        if (data[0] == KIND_ACK && length > 1) {
            // The ack listener is set after receive() starts, so an early ack may find none.
            if (ackRecvListener != null)
                ackRecvListener.onAckReceived(Arrays.copyOfRange(data, 1, length), length - 1);
        } else if (data[0] == KIND_CMD && length > 2) {
            cmdRecvListener.onCmdReceived(Arrays.copyOfRange(data, 2, length), data[1]);
        } else if (data[0] == KIND_VIDEO && length > 5) {
            jpegFactory.processRawData(data, 5, length, ByteBuffer.wrap(data, 1, 4).getInt());
        }
    }

    public void resume() {
        multicastLock.acquire();
    }

    public void pause() {
        multicastLock.release();
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }

    public interface AckRecvListener {
        void onAckReceived(byte[] payload, int len);
    }

    public interface CmdRecvListener {
        void onCmdReceived(byte[] payload, int type);
    }

    public interface JpegRecvListener {
        void onFrameReceived(FrameBufferPool.FrameBuffer frame);
    }
}

// Stand-in for the camera plane (a device, not rebuilt here), run with: java stubs/plane/PlaneStandIn.java
// It listens for the app's commands on UDP port 8080 and answers to the sender's address on port
// 8081: the handshake with its version and frame rate, an ack for every command the app sends
// reliably, generated JPEG frames (a counter that changes) while the camera is enabled. It prints
// each command as hex when it differs from the last of its type, and sends the plane's photo or
// video command when p or v is typed on its standard input.

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class PlaneStandIn {
    static final int PLANE_PORT = 8080;
    static final int APP_PORT = 8081;
    static final byte KIND_ACK = 0x01, KIND_CMD = 0x02, KIND_VIDEO = 0x03;
    static final int FPS = 10;
    static final String VERSION = "STANDIN-PLANE-V1.00";
    static final int CHUNK = 1024;

    static DatagramSocket socket;
    static volatile InetAddress app;
    static volatile boolean cameraOn;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        socket = new DatagramSocket(PLANE_PORT);
        System.out.println("plane stand-in on UDP " + PLANE_PORT + "; type p (photo) or v (video) and Enter");
        Thread keys = new Thread(PlaneStandIn::readKeys);
        keys.setDaemon(true);
        keys.start();
        Thread camera = new Thread(PlaneStandIn::stream);
        camera.setDaemon(true);
        camera.start();

        Map<Integer, String> last = new HashMap<>();
        byte[] buffer = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            app = packet.getAddress();
            int length = packet.getLength();
            int type = buffer[0] & 0xFF;
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < length; i++) hex.append(String.format("%02x ", buffer[i]));
            if (!hex.toString().equals(last.put(type, hex.toString()))) System.out.println("cmd " + hex.toString().trim());

            if (type == 0xFF && length == 1) {
                // handshake: the frame rate, then 19 version characters
                byte[] answer = new byte[22];
                answer[0] = KIND_ACK;
                answer[1] = (byte) 0xFF;
                answer[2] = FPS;
                System.arraycopy(VERSION.getBytes("US-ASCII"), 0, answer, 3, 19);
                send(answer);
            } else if (type != 0x02 && length > 1) {
                // the status stream (type 2) is not acked; every other command is, by type and first byte
                send(new byte[] {KIND_ACK, buffer[0], buffer[1]});
                if (type == 0x01) cameraOn = buffer[1] == 1;
            }
        }
    }

    static void send(byte[] data) throws IOException {
        if (app != null) socket.send(new DatagramPacket(data, data.length, app, APP_PORT));
    }

    static void readKeys() {
        try {
            int key;
            while ((key = System.in.read()) != -1) {
                if (key == 'p') send(new byte[] {KIND_CMD, 1, 1});
                else if (key == 'v') send(new byte[] {KIND_CMD, 1, 2});
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void stream() {
        try {
            for (int counter = 0; ; counter++) {
                Thread.sleep(1000 / FPS);
                if (!cameraOn) continue;
                byte[] jpeg = frame(counter);
                for (int offset = 0; offset < jpeg.length; offset += CHUNK) {
                    int size = Math.min(CHUNK, jpeg.length - offset);
                    ByteBuffer chunk = ByteBuffer.allocate(5 + size);
                    chunk.put(KIND_VIDEO).putInt(jpeg.length).put(jpeg, offset, size);
                    send(chunk.array());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static byte[] frame(int counter) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((counter % 60) / 60f, 0.5f, 0.6f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString(String.valueOf(counter), 40, 150);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}

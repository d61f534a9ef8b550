/*
 * Robolectric tests of ControlActivity against a DatagramSocket on this machine that plays the
 * plane. setUp points the WiFi gateway at the loopback address and binds the plane's port, so
 * UdpSendSocket's datagrams arrive here, and answer sends replies to UdpRecvSocket.PORT. connect
 * plays the handshake: it waits for the app's 0xFF command, acks it with a version string, then
 * acks the camera enable. sendFrame splits a JPEG into two video datagrams. While waiting, the
 * tests idle the main looper, so the activity's posted work runs between network reads.
 */
package app.obladex.planecontroller;

import static app.obladex.planecontroller.TestMedia.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.obladex.planecontroller.activity.ControlActivity;
import app.obladex.planecontroller.common.GlobalSettings;
import app.obladex.planecontroller.udp.UdpRecvSocket;
import app.obladex.planecontroller.udp.UdpSendSocket;
import app.obladex.planecontroller.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

/** The control screen through ControlActivity, with a socket playing the plane on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PlaneLinkTest {
    /**
     * Nineteen ASCII characters, exactly as many as connect copies after the ack header.
     */
    private static final String VERSION = "TEST-PLANE-VERSION1";

    private DatagramSocket plane;
    private ActivityController<ControlActivity> control;
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        DhcpInfo dhcpInfo = new DhcpInfo();
        // Written least significant byte first, as UdpSendSocket reads it, so the address bytes
        // come out as 0x7F, 0, 0, 1.
        dhcpInfo.gateway = 0x0100007F; // 127.0.0.1
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setDhcpInfo(dhcpInfo);
        // Bound to the port the app sends to. The 10 ms timeout lets receive idle the looper
        // between reads.
        plane = new DatagramSocket(UdpSendSocket.PLANE_PORT);
        plane.setSoTimeout(10);
        TestMedia.removeFolders();
        FileUtil.checkAndCreateFolder();
    }

    @After
    public void tearDown() {
        // Every test opens the control screen through open or connect, so control is set by the
        // time this runs.
        control.pause().stop().destroy();
        plane.close();
    }

    private void open() {
        control = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = control.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next datagram from the app whose bytes start with the given ones. */
    private byte[] receive(int... start) throws Exception {
        // Waits up to 5 seconds of real time. Datagrams that do not start with the given bytes are
        // read and skipped.
        long end = System.currentTimeMillis() + 5000;
        byte[] buffer = new byte[64];
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                plane.receive(packet);
            } catch (SocketTimeoutException e) {
                // On each 10 ms timeout, the main looper's clock also moves on 10 ms, so the app's
                // timers and posted work run while nothing arrives.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                continue;
            }
            // Keeps exactly the bytes received, since buffer is reused by the next read.
            byte[] data = Arrays.copyOf(buffer, packet.getLength());
            boolean match = data.length >= start.length;
            // Java bytes are signed, so each expected int is cast the same way; 0x80 therefore
            // matches (byte) 0x80.
            for (int i = 0; match && i != start.length; ++i) match = data[i] == (byte) start[i];
            if (match) return data;
        }
        throw new AssertionError("the app sent no " + Arrays.toString(start));
    }

    private void answer(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i != bytes.length; ++i) data[i] = (byte) bytes[i];
        answer(data);
    }

    private void answer(byte[] data) throws Exception {
        plane.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), UdpRecvSocket.PORT));
    }

    /**
     * The screen is opened only if the test has not opened it already, so a test can send data
     * before the handshake.
     */
    private void connect() throws Exception {
        if (activity == null) open();
        receive(0xFF);
        // 22 bytes: the ack kind, the 0xFF command it answers, a byte of 10, then the 19 version
        // characters in bytes 3 to 21.
        byte[] ack = new byte[22];
        ack[0] = UdpRecvSocket.KIND_ACK;
        ack[1] = (byte) 0xFF;
        ack[2] = 10;
        System.arraycopy(VERSION.getBytes("US-ASCII"), 0, ack, 3, 19);
        answer(ack);
        receive(1, 1); // the camera is enabled
        // The camera enable is answered with an ack carrying the same two bytes.
        answer(UdpRecvSocket.KIND_ACK, 1, 1);
    }

    private void sendFrame(int color) throws Exception {
        byte[] jpeg = TestMedia.jpeg(color);
        // Each of the two datagrams carries the kind byte, the full JPEG length, then its half.
        // For a 1001-byte JPEG, half is 500, so the parts are bytes 0 to 499 and 500 to 1000.
        int half = jpeg.length / 2;
        for (int[] part : new int[][] {{0, half}, {half, jpeg.length}}) {
            answer(ByteBuffer.allocate(5 + part[1] - part[0]).put(UdpRecvSocket.KIND_VIDEO).putInt(jpeg.length)
                    .put(jpeg, part[0], part[1] - part[0]).array());
        }
    }

    private PopupWindow waitingPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void connectsOnTheAnswerAndShowsItsVersion() throws Exception {
        open();
        // Until the handshake, the waiting popup shows, and a long press on the info view opens no
        // dialog.
        assertTrue(waitingPopup().isShowing());
        activity.findViewById(R.id.fpv_info).performLongClick();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        connect();
        // Polled, because the ack is handled on the receiving thread and not at once.
        waitFor("popup gone", () -> !waitingPopup().isShowing());
        activity.findViewById(R.id.fpv_info).performLongClick();
        assertEquals("固件版本： " + VERSION, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void warnsAfterFiveSecondsWithoutAnAnswer() throws Exception {
        open();
        // After 4900 ms of looper time the popup is still showing. 200 ms more passes the 5 second
        // mark, which brings the toast and hides the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(waitingPopup().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("无法连接到摄像头，请确认已连接至正确的wifi热点", ShadowToast.getTextOfLatestToast());
        assertFalse(waitingPopup().isShowing());
    }

    @Test
    public void controlPanelStreamsStatusFramesAndStopsOnHide() throws Exception {
        connect();
        activity.findViewById(R.id.control_panel_ctrl).performClick();
        // The first status frame after the panel is shown, compared whole, so any change to the
        // default values fails here.
        assertArrayEquals(new byte[] {2, 0x66, (byte) 0x80, (byte) 0x80, 0, (byte) 0x80, 0x40, (byte) 0xC0, (byte) 0x99}, receive(2));

        activity.findViewById(R.id.headless_ctrl).performClick();
        // With headless mode on, byte 6 reads 0x50 instead of the 0x40 above.
        assertEquals(0x50, receive(2, 0x66, 0x80, 0x80, 0, 0x80)[6]);
        // trims stop at +-31
        for (int i = 0; i != 40; ++i) activity.findViewById(R.id.yaw_trim_plus).performClick();
        // 40 presses from 0 stop at +31, sent in byte 5 as 128 + 31 = 159.
        receive(2, 0x66, 0x80, 0x80, 0, 128 + 31);
        // 70 presses go from +31 through 0 to the lower stop, 128 - 31 = 97.
        for (int i = 0; i != 70; ++i) activity.findViewById(R.id.yaw_trim_minus).performClick();
        receive(2, 0x66, 0x80, 0x80, 0, 128 - 31);

        // the throttle stick pushed to the top
        View throttle = activity.findViewById(R.id.throttle_panel_holder);
        // A touch at y = 0, halfway across the panel, drives byte 4 to 0xFF.
        throttle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, throttle.getWidth() / 2f, 0, 0));
        receive(2, 0x66, 0x80, 0x80, 0xFF);

        activity.findViewById(R.id.control_panel_ctrl).performClick();
        // Hiding the panel sends the two-byte frame 4, 0xFF.
        assertArrayEquals(new byte[] {4, (byte) 0xFF}, receive(4));
    }

    @Test
    public void protocolOneFramesAreSentWhenChosen() throws Exception {
        // The protocol is set before connect builds the screen. The expected frame is 14 bytes
        // long, against 9 under protocol 0.
        GlobalSettings.changeControlProtocol(1);
        connect();
        activity.findViewById(R.id.control_panel_ctrl).performClick();
        byte[] frame = receive(2);
        assertArrayEquals(new byte[] {2, (byte) 0xAA, (byte) 0x98, 0x50, 0x08, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, 0x20, 0x20, 0, (byte) 0x80, (byte) 0xAA}, frame);
    }

    @Test
    public void framesFromThePlaneAreShown() throws Exception {
        connect();
        TextView fps = activity.findViewById(R.id.fps);
        String before = fps.getText().toString();
        // Three frames in different reds. Video counts as shown once the background is hidden and
        // the fps text has changed.
        for (int i = 0; i != 3; ++i) sendFrame(Color.rgb(80 * i, 0, 0));
        waitFor("background hidden", () -> activity.findViewById(R.id.bg).getVisibility() == View.INVISIBLE);
        waitFor("fps shown", () -> !fps.getText().toString().equals(before));
    }

    @Test
    public void framesBeforeTheHandshakeDoNotStopReception() throws Exception {
        open();
        // 25 frames arrive before any handshake. The frame sent after connect must still be shown,
        // so reception has to continue.
        for (int i = 0; i != 25; ++i) sendFrame(Color.RED);
        connect();
        sendFrame(Color.RED);
        waitFor("frame", () -> activity.findViewById(R.id.bg).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void photoButtonAndPlaneCommandSaveTheCurrentFrame() throws Exception {
        connect();
        sendFrame(Color.RED);
        waitFor("frame", () -> activity.findViewById(R.id.bg).getVisibility() == View.INVISIBLE);
        File photos = new File(FileUtil.PHOTO_PATH);
        // The photo file and the toast are polled, as they appear after the click returns.
        activity.findViewById(R.id.photo).performClick();
        waitFor("photo saved", () -> photos.list().length == 1);
        waitFor("toast", () -> "照片已保存".equals(ShadowToast.getTextOfLatestToast()));
        // names are to the second: the next photo needs the next second
        Thread.sleep(1000);
        // A plane command of type 1 with payload 1 saves a second photo.
        answer(UdpRecvSocket.KIND_CMD, 1, 1);
        waitFor("remote photo saved", () -> photos.list().length == 2);
    }

    @Test
    public void videoButtonAndPlaneCommandRecordTheFramesReceived() throws Exception {
        connect();
        sendFrame(Color.BLUE);
        waitFor("frame", () -> activity.findViewById(R.id.bg).getVisibility() == View.INVISIBLE);
        activity.findViewById(R.id.video).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_time_bar).getVisibility());
        File videos = new File(FileUtil.VIDEO_PATH);
        // Waits until the new file is at least 326 bytes long before any frame is sent.
        waitFor("file opened", () -> videos.listFiles().length == 1 && videos.listFiles()[0].length() >= 326);
        for (int i = 0; i != 3; ++i) {
            sendFrame(Color.rgb(0, 80 * i, 0));
            Thread.sleep(100);
        }
        // A plane command of type 1 with payload 2 stops the recording: a toast appears and the
        // timer bar is hidden.
        answer(UdpRecvSocket.KIND_CMD, 1, 2);
        waitFor("video saved", () -> "视频已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.record_time_bar).getVisibility());
        try (RandomAccessFile avi = new RandomAccessFile(videos.listFiles()[0], "r")) {
            // The 4-byte count at offset 48 is little-endian, hence reverseBytes. The 3 frames
            // sent must give 6.
            avi.seek(48);
            assertEquals(3 * 2, Integer.reverseBytes(avi.readInt())); // each frame is written twice
        }
    }

    @Test
    public void aRecordingWhoseFileCannotBeMadeLetsTheNextOneStart() throws Exception {
        connect();
        TestMedia.takeNames(FileUtil.VIDEO_PATH, "REC_", ".avi");
        View video = activity.findViewById(R.id.video);
        // With the names taken, the first press finds its file cannot be made. After a pause, the
        // second press ends that recording, and the third must start a new one, shown by the
        // visible timer bar.
        video.performClick();
        Thread.sleep(300);
        video.performClick();
        video.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_time_bar).getVisibility());
    }
}

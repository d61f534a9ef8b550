/*
 * Checks, under Robolectric, several rules the plane link depends on. JPEG frames must be rebuilt
 * from video chunks. A photo save whose file name is taken must still release its frame buffer.
 * The reliable command sender must ignore acks for other commands. Both control protocols must
 * encode stick state into the expected bytes. Each test builds its own objects, and the two
 * protocol tests set the global protocol first rather than relying on test order.
 */
package app.obladex.planecontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import app.obladex.planecontroller.common.CtrlCommand;
import app.obladex.planecontroller.common.FrameBufferPool;
import app.obladex.planecontroller.common.GlobalSettings;
import app.obladex.planecontroller.common.JPEGFactory;
import app.obladex.planecontroller.common.PlaneStatus;
import app.obladex.planecontroller.common.ReliableCommandSender;
import app.obladex.planecontroller.udp.UdpSendSocket;
import app.obladex.planecontroller.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the plane link rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaneRulesTest {

    /**
     * Narrows each int to a byte so that values such as 0xFF can be written without casts; 0xFF is
     * stored as the byte -1.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i != values.length; ++i) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void videoChunksAreJoinedAndFramesOfAnotherLengthDropped() {
        JPEGFactory factory = new JPEGFactory();
        List<byte[]> frames = new ArrayList<>();
        // The callback copies the first size() bytes before calling free(), so the test keeps no
        // reference to the buffer once it is freed.
        factory.setCallback(frame -> {
            frames.add(Arrays.copyOf(frame.bytes(), frame.size()));
            frame.free();
        });
        // The whole frame is nine bytes: head 0xFF 0xD8, five body bytes, then end 0xFF 0xD9. Its
        // length is passed as the last argument, the frame length every reassembled frame must
        // match.
        byte[] frame = bytes(0xFF, 0xD8, 1, 2, 3, 4, 5, 0xFF, 0xD9);
        // the end marker is split between the second and the third chunk
        factory.processRawData(bytes(9, 9, 0xFF, 0xD8, 1, 2), 0, 6, frame.length);
        // The arguments are buffer, offset, count and expected frame length. The two 9s before the
        // head in the previous chunk are not part of the frame, and this chunk's trailing 0xFF
        // must wait for the next chunk's 0xD9.
        factory.processRawData(bytes(3, 4, 5, 0xFF), 0, 4, frame.length);
        factory.processRawData(bytes(0xD9, 0), 0, 2, frame.length);
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));

        // These are the same nine bytes, but the expected length is ten, so the finished frame is
        // dropped and the count stays at one.
        factory.processRawData(bytes(0xFF, 0xD8, 1, 2, 3, 4, 5, 0xFF, 0xD9), 0, 9, frame.length + 1);
        assertEquals(1, frames.size());
        // a head inside a frame starts the frame again
        factory.processRawData(bytes(0xFF, 0xD8, 7, 0xFF, 0xD8, 1, 2, 3, 4, 5, 0xFF, 0xD9), 0, 12, frame.length);
        // If the first head's partial bytes 0xFF 0xD8 7 had been kept, the frame would be twelve
        // bytes, not nine, and would be dropped for its length.
        assertEquals(2, frames.size());
        assertArrayEquals(frame, frames.get(1));

        // a head two bytes before a chunk's end, then a chunk of one byte
        factory.processRawData(bytes(0xFF, 0xD8, 1), 0, 3, frame.length);
        // A one-byte chunk must be appended to the frame opened in the previous call: 3 + 1 + 5
        // bytes make the nine.
        factory.processRawData(bytes(2), 0, 1, frame.length);
        factory.processRawData(bytes(3, 4, 5, 0xFF, 0xD9), 0, 5, frame.length);
        // a head split between two chunks
        factory.processRawData(bytes(9, 0xFF), 0, 2, frame.length);
        // The 0xFF kept from the previous chunk pairs with this leading 0xD8 to form the head, and
        // the 9 before it is discarded.
        factory.processRawData(bytes(0xD8, 1, 2, 3, 4, 5, 0xFF, 0xD9), 0, 8, frame.length);
        assertEquals(4, frames.size());
        assertArrayEquals(frame, frames.get(2));
        assertArrayEquals(frame, frames.get(3));
    }

    @Test
    public void aPhotoWhoseNameIsTakenStillReleasesItsFrame() throws Exception {
        FileUtil.checkAndCreateFolder();
        // Occupies the names a new photo would get, so that savePhoto finds its name taken.
        TestMedia.takeNames(FileUtil.PHOTO_PATH, "PIC_", ".jpg");
        FrameBufferPool.FrameBuffer frame = new FrameBufferPool(1, 1).fetch();
        byte[] jpeg = TestMedia.jpeg(Color.RED);
        frame.alloc(jpeg, 0, jpeg.length);
        FileUtil.savePhoto(frame, false, new Handler(Looper.getMainLooper()));
        frame.free();
        // waitFor polls until the frame's size is zero. A failed save that kept its hold on the
        // frame would time out here.
        TestMedia.waitFor("frame released", () -> frame.size() == 0);
    }

    @Test
    public void anAckThatDoesNotMatchTheCommandInFlightChangesNothing() throws Exception {
        BlockingQueue<CtrlCommand> sent = new LinkedBlockingQueue<>();
        // Overrides submitCmd so commands are queued for the test to inspect instead of being sent
        // over UDP.
        UdpSendSocket socket = new UdpSendSocket(RuntimeEnvironment.getApplication()) {
            @Override
            public void submitCmd(CtrlCommand cmd) {
                sent.add(cmd);
            }
        };
        ReliableCommandSender sender = new ReliableCommandSender(5, socket);
        sender.start();
        BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        CtrlCommand camera = new CtrlCommand.Builder().setType((byte) 1).setPayload(CtrlCommand.CMD_ENABLE_CAMERA).create();

        // The callback receives whether the request was acked; results collects true or false.
        sender.commitCommand(ReliableCommandSender.SendingRequest.newNormalSendRequest(camera, (ack, data, len) -> results.add(ack)));
        // Blocks until the first send, so the acks below arrive while the command is in flight.
        sent.take();
        // An ack is two bytes, type then payload; type 4 does not match the command's type 1.
        sender.onAckReceived(bytes(4, 1), 2); // another type
        sender.onAckReceived(bytes(1, 0), 2); // another payload
        // a normal request gives up after three sends
        assertEquals(false, results.poll(2, TimeUnit.SECONDS));
        // take() already removed the first send, so two left in the queue means three sends in
        // all.
        assertEquals(2, sent.size());

        sent.clear();
        sender.commitCommand(ReliableCommandSender.SendingRequest.newNormalSendRequest(camera, (ack, data, len) -> results.add(ack)));
        sent.take();
        // Both type and payload match this time, so the request ends with true and is not resent.
        sender.onAckReceived(bytes(1, 1), 2);
        assertEquals(true, results.poll(2, TimeUnit.SECONDS));
        assertTrue(sent.isEmpty());
        sender.stop();
    }

    @Test
    public void protocolZeroFramesCarryTrimmedSticksAndAnXorChecksum() {
        // The protocol is a global setting, so it must be set before PlaneStatus builds a frame.
        GlobalSettings.changeControlProtocol(GlobalSettings.PROTOCOL_YD);
        PlaneStatus status = new PlaneStatus();
        status.setRoll(200);
        status.setPitch(200);
        status.setThrottle(90);
        status.setYaw(128);
        status.setRollTrim(35);
        status.setYawTrim(40);
        status.flipOneKeyTakeOff();
        // Pitch 200 gives 128 - 72 * 3 / 10 = 128 - 21 = 107, inverted with no trim. Roll gets the
        // same 21 plus 3 from its trim, giving 152. Throttle passes through as 90. The checksum is
        // the XOR of bytes 1 to 5.
        byte[] frame = status.getBytes();
        // roll 128 + 72 * 3 / 10 + 3, pitch inverted, yaw 128 + 8, takeoff and light bits
        assertArrayEquals(bytes(0x66, 152, 107, 90, 136, 0x41, 152 ^ 107 ^ 90 ^ 136 ^ 0x41, 0x99), frame);
        // a key stays on for 50 frames
        for (int i = 1; i != PlaneStatus.KEY_HOLD_TIME; ++i) assertEquals(0x41, status.getBytes()[5]);
        // The frame built above counts as the first of KEY_HOLD_TIME, so after the loop the
        // takeoff bit clears and only 0x40 remains.
        assertEquals(0x40, status.getBytes()[5]);
    }

    @Test
    public void protocolOneFramesAreSummedThenEscaped() {
        GlobalSettings.changeControlProtocol(GlobalSettings.PROTOCOL_PVTM);
        PlaneStatus status = new PlaneStatus();
        status.setRoll(0xAA);
        status.setPitch(0xA5);
        status.setYaw(0x10);
        status.setThrottle(0);
        // The sum covers the unescaped body bytes and comes to 631, cut to one byte: 631 & 0xFF =
        // 119.
        int sum = (0x50 + 0x08 + 0xAA + 0xA5 + 0x10 + 0 + 32 + 32 + 0 + 0x80) & 0xFF;
        // Each 0xAA or 0xA5 in the body becomes 0xA5 followed by a second byte, so 13 bytes grow
        // to 15. The leading and trailing 0xAA mark the frame and are not escaped.
        assertArrayEquals(bytes(0xAA, sum, 0x50, 0x08, 0xA5, 0x5A, 0xA5, 0x55, 0x10, 0, 32, 32, 0, 0x80, 0xAA), status.getBytes());
    }
}

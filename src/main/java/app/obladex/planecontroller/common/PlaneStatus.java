/*
 * Holds the latest stick, trim, speed and mode values and turns them into one flight-control frame
 * per call to getBytes. Setters are called from UI callbacks while a sender thread polls getBytes
 * about every 20 ms, so both go through the object's monitor. The frame layout follows the
 * protocol read from GlobalSettings at construction. A PVTM frame is bounded by 0xAA and has an
 * additive checksum and byte escaping; a YD frame is 8 bytes between 0x66 and 0x99 with an XOR
 * checksum. In YD mode getBytes also counts frames to release momentary keys by itself, while PVTM
 * frames keep them set until toggled again.
 */
package app.obladex.planecontroller.common;

import java.util.ArrayList;
import java.util.List;

public class PlaneStatus {
    /**
     * Read once per instance; a later change to the setting has no effect here. Any value other
     * than the two handled makes getBytes return null.
     */
    private int protocol = GlobalSettings.getControlProtocol();

    /**
     * Stick axes use 0..255 with 128 as the centre; throttle starts at 0.
     */
    private int roll = 128;
    private int pitch = 128;
    private int yaw = 128;
    private int throttle = 0;
    /**
     * The saved settings are shifted by 32 here; finalVal and trimmedYAW treat 32 as the neutral
     * trim.
     */
    private int yawTrim = GlobalSettings.getYawTrim() + 32;
    private int rollTrim = GlobalSettings.getRollTrim() + 32;
    private int pitchTrim = GlobalSettings.getPitchTrim() + 32;
    private int speed = 0;
    private int oneKeyPreTurn = 0;
    private int oneKeyTakeOff = 0;
    private int oneKeyLand = 0;
    private int oneKeyStop = 0;
    private int oneKeyReturn = 0;
    private int oneKeyFlip = 0;
    private int oneKeyAdjust = 0;
    private int yawRotate = 0;  // 航向旋转未知用途
    private int headless = 0;
    private int lightON = 1;
    private int altHold = 0;

    // 协议0用
    public static final int KEY_HOLD_TIME = 50; // (50 * 20 => 1000, means 1 second)
    public static final int FLIP_HOLD_TIME = 8; // (8 * 20 => 160, means 160 milliseconds)
    /**
     * Frame counters for the YD auto-release; each method that starts a hold resets its own
     * counter.
     */
    private int oneKeyLandHoldCnt;
    private int oneKeyTakeOffHoldCnt;
    private int oneKeyStopHoldCnt;
    private int oneKeyAdjustHoldCnt;
    /**
     * One-shot flip flag for YD frames, set by flipOnce and cleared after FLIP_HOLD_TIME frames.
     */
    private int flipOnce;
    private int flipOnceHoldCnt;
    /**
     * While set, yaw stays at 0xC0 and setYaw is ignored; moving roll or pitch cancels it.
     */
    private boolean selfRotating;

    /**
     * Action codes passed to PlaneController.onAction.
     */
    public static final int FLIP = 0;
    public static final int RETURN = 1;
    public static final int PRE_TURN = 2;
    public static final int TAKEOFF = 3;
    public static final int LAND = 4;
    public static final int STOP = 5;
    public static final int ADJUST_GYROSCOPE = 6;
    public static final int FLIP_ONCE = 7;
    public static final int SELF_ROTATE = 8;

    public byte[] getBytes() {
        byte[] bytes = null;
        synchronized (this) {
            if (protocol == GlobalSettings.PROTOCOL_PVTM) {
                // Byte 9 packs speed into its top two bits above a 6-bit pitch trim, e.g. speed 2
                // with trim 32 gives 0xA0. In byte 11 the byte cast keeps only bit 0 of lightON,
                // placed at bit 7.
                bytes = new byte[] {
                        (byte) 0xAA,
                        0x00,
                        0x50,
                        0x08,                                                                      // payload length
                        (byte) (roll & 0x000000FF),                                                // roll
                        (byte) (pitch & 0x000000FF),                                               // pitch
                        (byte) (yaw & 0x000000FF),                                                 // yaw
                        (byte) (throttle & 0x000000FF),                                            // throttle
                        (byte) (rollTrim & 0x0000003F),                                            // roll_trim
                        (byte) (((byte) (speed & 0x00000003) << 6) | (pitchTrim & 0x0000003F)),    // speed | pitch_trim
                        (byte) (((oneKeyPreTurn & 0x00000001) << 7) | ((oneKeyTakeOff & 0x00000001) << 6) |
                                ((oneKeyLand & 0x00000001) << 5) | ((oneKeyStop & 0x00000001) << 4) |
                                ((oneKeyReturn & 0x00000001) << 3) | ((oneKeyFlip & 0x00000001) << 2) |
                                ((headless & 0x00000001) << 1) | (yawRotate & 0x00000001)),        // key_about
                       (byte) (((lightON & 0x000000FF) << 7) | ((altHold & 0x00000001) << 6) |
                               ((oneKeyAdjust & 0x00000001) << 5)),                                // em
                        (byte) 0xAA
                };
                // The checksum is the sum of bytes 2 to 11 truncated to 8 bits, taken before
                // escaping. Example: if those bytes add up to 0x2F3, byte 1 becomes 0xF3.
                bytes[1] = (byte) (
                        bytes[2] +
                        bytes[3] +
                        bytes[4] +
                        bytes[5] +
                        bytes[6] +
                        bytes[7] +
                        bytes[8] +
                        bytes[9] +
                        bytes[10] +
                        bytes[11]
                );
                // Escaping runs after the checksum, so the checksum itself may be escaped and the
                // frame can grow beyond 13 bytes.
                bytes = escape(bytes);
            }
            else if (protocol == GlobalSettings.PROTOCOL_YD){
                // In YD frames, roll and pitch get speed scaling and trim, yaw gets trim only, and
                // throttle is sent as is.
                bytes = new byte[8];
                bytes[0] = 0x66;
                bytes[1] = (byte) (finalVal(roll, rollTrim, false) & 0x000000FF);
                bytes[2] = (byte) (finalVal(pitch, pitchTrim, true) & 0x000000FF);
                bytes[3] = (byte) (throttle & 0x000000FF);
                bytes[4] = (byte) (trimmedYAW() & 0x000000FF);
                bytes[5] = (byte) (
                                ((oneKeyAdjust & 0x01) << 7) |
                                ((lightON & 0x01) << 6) |
                                ((headless & 0x01) << 4) |
                                ((flipOnce & 0x01) << 3) |
                                ((oneKeyStop & 0x01) << 2) |
                                ((oneKeyLand & 0x01) << 1) |
                                (oneKeyTakeOff & 0x01)
                    );
                // XOR of the four axis bytes and the key byte, leaving out the 0x66 header and the
                // 0x99 tail.
                bytes[6] = (byte) (bytes[1] ^ bytes[2] ^ bytes[3] ^ bytes[4] ^ bytes[5]);
                bytes[7] = (byte) 0x99;

                // Momentary keys release themselves: each call while a key is on counts one frame,
                // and at KEY_HOLD_TIME calls the key drops back to 0.
                if (oneKeyLand == 1) {
                    oneKeyLandHoldCnt++;
                    if (oneKeyLandHoldCnt >= KEY_HOLD_TIME) {
                        oneKeyLand = 0;
                    }
                }

                if (oneKeyTakeOff == 1) {
                    oneKeyTakeOffHoldCnt++;
                    if (oneKeyTakeOffHoldCnt >= KEY_HOLD_TIME) {
                        oneKeyTakeOff = 0;
                    }
                }

                if (oneKeyStop == 1) {
                    oneKeyStopHoldCnt++;
                    if (oneKeyStopHoldCnt >= KEY_HOLD_TIME) {
                        oneKeyStop = 0;
                    }
                }

                if (oneKeyAdjust == 1) {
                    oneKeyAdjustHoldCnt++;
                    if (oneKeyAdjustHoldCnt >= KEY_HOLD_TIME) {
                        oneKeyAdjust = 0;
                    }
                }

                // Uses the shorter FLIP_HOLD_TIME window.
                if (flipOnce == 1) {
                    flipOnceHoldCnt++;
                    if (flipOnceHoldCnt >= FLIP_HOLD_TIME) {
                        flipOnce = 0;
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * Keeps the first and last bytes as frame markers. Each 0xAA between them becomes 0xA5 0x5A
     * and each 0xA5 becomes 0xA5 0x55, so 0xAA appears only at the ends. Example: body bytes 0x10
     * 0xAA become 0x10 0xA5 0x5A, one byte longer.
     */
    private byte[] escape(byte[] bytes) {
        List<Byte> list = new ArrayList<Byte>();
        list.add(bytes[0]);
        for (int i = 1; i != bytes.length - 1; ++i) {
            if (bytes[i] == (byte) 0xaa) {
                list.add((byte) 0xa5);
                list.add((byte) 0x5a);
            }
            else if (bytes[i] == (byte) 0xa5) {
                list.add((byte) 0xa5);
                list.add((byte) 0x55);
            }
            else {
                list.add(bytes[i]);
            }
        }
        list.add(bytes[bytes.length - 1]);
        byte[] newBytes = new byte[list.size()];
        for (int i = 0; i != list.size(); ++i) {
            newBytes[i] = list.get(i);
        }
        return newBytes;
    }

    /**
     * Scales the stick's deflection from centre by speed level: 30%, 60% or 100% for levels 0, 1
     * and 2. It then adds the trim's offset from 32 and clamps to 0..255, with pitch inverted in
     * both steps. Example: roll 192 at speed 0 gives 128 + 64*3/10 = 147, and a roll trim of 40
     * adds 8 for 155. Any other speed keeps the raw value, uninverted, before trimming.
     */
    private int finalVal(int val, int trim, boolean isPitch) {
        int rv = val;
        switch (speed) {
            case 0:
                val = isPitch ? (128 - val) : (val - 128);
                rv = 128 + (val * 3 / 10);
                break;
            case 1:
                val = isPitch ? (128 - val) : (val - 128);
                rv = 128 + (val * 6 / 10);
                break;
            case 2:
                val = isPitch ? (128 - val) : (val - 128);
                rv = 128 + val;
                break;
        }
        rv = rv + (isPitch ? (32 - trim) : (trim - 32));
        if (rv < 0)
            rv = 0;
        else if (rv > 0xFF)
            rv = 0xFF;
        return rv;
    }

    /**
     * Adds the yaw trim relative to 32 and clamps to 0..255; for example, yaw 128 with trim 30
     * gives 126.
     */
    private int trimmedYAW() {
        int trimmed = yaw + yawTrim - 32;
        if (trimmed < 0)
            trimmed = 0;
        else if (trimmed > 0xFF)
            trimmed = 0xFF;
        return trimmed;
    }

    /**
     * Moving roll, like pitch below, ends a self-rotation and recentres yaw to 128.
     */
    public void setRoll(int roll) {
        synchronized (this) {
            this.roll = roll;
            if (selfRotating) {
                selfRotating = false;
                this.yaw = 128;
            }
        }
    }

    public void setPitch(int pitch) {
        synchronized (this) {
            this.pitch = pitch;
            if (selfRotating) {
                selfRotating = false;
                yaw = 128;
            }
        }
    }

    /**
     * Ignored while self-rotating, so the throttle panel cannot override the fixed rotation yaw.
     */
    public void setYaw(int yaw) {
        synchronized (this) {
            if (!selfRotating) {
                this.yaw = yaw;
            }
        }
    }

    public void setThrottle(int throttle) {
        synchronized (this) {
            this.throttle = throttle;
        }
    }

    public void setYawTrim(int yawTrim) {
        synchronized (this) {
            this.yawTrim = yawTrim;
        }
    }

    public void setRollTrim(int rollTrim) {
        synchronized (this) {
            this.rollTrim = rollTrim;
        }
    }

    public void setPitchTrim(int pitchTrim) {
        synchronized (this) {
            this.pitchTrim = pitchTrim;
        }
    }

    public void setSpeed(int speed) {
        synchronized (this) {
            this.speed = speed;
        }
    }

    /**
     * Toggles a bit that only the PVTM frame carries.
     */
    public void flipOneKeyPreTurn() {
        synchronized (this) {
            oneKeyPreTurn ^= 1;
        }
    }


    /**
     * Toggles the key and restarts the YD hold count; a second press before the count runs out
     * switches the key off at once.
     */
    public void flipOneKeyTakeOff() {
        synchronized (this) {
            oneKeyTakeOff ^= 1;
            oneKeyTakeOffHoldCnt = 0;
        }
    }

    public void flipOneKeyLand() {
        synchronized (this) {
            oneKeyLand ^= 1;
            oneKeyLandHoldCnt = 0;
        }
    }

    public void flipOneKeyStop() {
        synchronized (this) {
            oneKeyStop ^= 1;
            oneKeyStopHoldCnt = 0;
        }
    }

    /**
     * Only the PVTM frame carries this bit.
     */
    public void flipOneKeyReturn() {
        synchronized (this) {
            oneKeyReturn ^= 1;
        }
    }

    /**
     * Toggles the PVTM flip bit; the counter it resets is the one used by the YD one-shot flip.
     */
    public void flipOneKeyFlip() {
        synchronized (this) {
            oneKeyFlip ^= 1;
            flipOnceHoldCnt = 0;
        }
    }

    /**
     * Sets the flag rather than toggling it, so repeated calls restart the FLIP_HOLD_TIME window.
     */
    public void flipOnce(){
        synchronized (this) {
            flipOnce = 1;
            flipOnceHoldCnt = 0;
        }
    }

    public void flipOneKeyAdjust() {
        synchronized (this) {
            oneKeyAdjust ^= 1;
            oneKeyAdjustHoldCnt = 0;
        }
    }

    /**
     * Switching rotation on sets yaw to 0xC0 (192); switching it off recentres yaw to 0x80.
     */
    public void selfRotate() {
        synchronized (this) {
            selfRotating = !selfRotating;
            yaw = selfRotating ? 0xC0 : 0x80;
        }
    }

    /**
     * Carried only in the PVTM key byte.
     */
    public void setYawRotate(int yawRotate) {
        synchronized (this) {
            this.yawRotate = yawRotate;
        }
    }

    public void setHeadless(int headless) {
        synchronized (this) {
            this.headless = headless;
        }
    }

    /**
     * Only bit 0 reaches either frame layout.
     */
    public void setLightON(int lightON) {
        synchronized (this) {
            this.lightON = lightON;
        }
    }

    public void setAltHold(int altHold) {
        synchronized (this) {
            this.altHold = altHold;
        }
    }
}

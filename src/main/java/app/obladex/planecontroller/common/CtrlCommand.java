/*
 * Models a control command as one type byte plus an optional payload, which getBytes turns into
 * the byte array to send. Commands come from the Builder or the handshake factory, since the
 * constructor is private.
 */
package app.obladex.planecontroller.common;

public class CtrlCommand {
    public static final int COMMAND_MAX_LENGTH = 8;

    public static final byte[] CMD_ENABLE_CAMERA = new byte[]{0x01};
    public static final byte[] CMD_DISABLE_CAMERA = new byte[]{0x00};

    public static final byte CMD_TAKE_PHOTO = (byte) 0x01;
    public static final byte CMD_TAKE_VIDEO = (byte) 0x02;

    public static final byte CMD_STOP_CTRL = (byte) 0xFF;
    /**
     * Carries the same byte as CMD_STOP_CTRL, so the type byte alone does not tell the two apart.
     */
    public static final byte CMD_HANDSHAKE = (byte) 0xFF;

    public static final byte CMD_TYPE_INVALID = (byte) 0x00;
    public static final byte CMD_TYPE_CAMERA = (byte) 0x01;
    public static final byte CMD_TYPE_PLANE = (byte) 0x02;
    public static final byte CMD_TYPE_REMOTE_CTRL = (byte) 0x04;

    byte type;
    byte[] payload;

    private CtrlCommand(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public static CtrlCommand newHandshakeCmd() {
        // No payload, so getBytes gives the single byte 0xFF.
        return new CtrlCommand(CMD_HANDSHAKE, null);
    }

    public static class Builder {
        byte type;
        byte[] payload;

        public Builder setType(byte b) {
            type = b;
            return this;
        }

        public Builder setPayload(byte[] bytes) {
            payload = bytes;
            return this;
        }

        /**
         * An unset type stays 0, equal to CMD_TYPE_INVALID, and an unset payload stays null.
         */
        public CtrlCommand create() {
            return new CtrlCommand(type, payload);
        }
    }

    public byte getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getBytes() {
        // One leading type byte plus the payload: type 0x01 with payload {0x02} gives {0x01,
        // 0x02}, and a null payload gives just the type byte.
        int length = 1 + ((payload != null) ? payload.length : 0);
        byte[] bytes = new byte[length];
        bytes[0] = type;
        if (payload != null) {
            for (int i = 0; i != payload.length; ++i) {
                bytes[i + 1] = payload[i];
            }
        }
        return bytes;
    }
}

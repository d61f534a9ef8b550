/*
 * Formats values as text: bytes as spaced lowercase hex, and millisecond durations as zero-padded
 * hours:minutes:seconds.
 */
package app.obladex.planecontroller.util;

public class TransformUtil
{

    private static final char[] HEX_CHAR = "0123456789abcdef".toCharArray();


    /**
     * byte[] 转 hex String
     *
     * @param msg  bytes.
     * @return String.
     */
    public static String bytesToHexStr(byte[] msg)
    {
        // Each byte takes three chars, two digits and a space, so the text ends in a space; an
        // empty array gives an empty string.
        char[] buff = new char[msg.length * 3];
        int index = 0;
        for (byte b : msg)
        {
            // The byte is sign-extended to int, and the mask keeps only the high nibble, so
            // negative bytes work: {0x1F, (byte) 0xA0} becomes "1f a0 ".
            buff[index++] = HEX_CHAR[(b >>> 4) & 0xF];
            buff[index++] = HEX_CHAR[b & 0xF];
            buff[index++] = ' ';
        }
        return new String(buff);
    }


    /**
     * 将ms时间转换成时分秒
     *
     * @param str String ms时间
     * @return String 时分秒
     */
    public static String ms2sec(String str)
    {
        StringBuilder sb = new StringBuilder();
        // Throws NumberFormatException for non-numeric text. Leftover milliseconds are dropped, so
        // "3725999" gives 3725 s, which is 1 h, 2 min and 5 s, printed as "01:02:05".
        int sec = Integer.parseInt(str) / 1000;
        int hour = sec / 3600;
        if (hour < 10)
        {
            sb.append("0");
        }
        // Hours never wrap into days, so 100 or more hours print with three or more digits.
        sb.append(hour);
        sb.append(":");
        int min = (sec / 60) % 60;
        if (min < 10)
        {
            sb.append("0");
        }
        sb.append(min);
        sb.append(":");
        sec = sec % 60;
        if (sec < 10)
        {
            sb.append("0");
        }
        sb.append(sec);
        return sb.toString();
    }


    /**
     * 将ms时间转换成时分秒
     *
     * @param ms int 间隔时间
     * @return String 时分秒
     */
    public static String ms2sec(int ms)
    {
        StringBuilder sb = new StringBuilder();
        // Same steps as the String overload, minus the parse: 59999 ms gives "00:00:59".
        int sec = ms / 1000;
        int hour = sec / 3600;
        if (hour < 10)
        {
            sb.append("0");
        }
        sb.append(hour);
        sb.append(":");
        int min = (sec / 60) % 60;
        if (min < 10)
        {
            sb.append("0");
        }
        sb.append(min);
        sb.append(":");
        sec = sec % 60;
        if (sec < 10)
        {
            sb.append("0");
        }
        sb.append(sec);
        return sb.toString();
    }

}

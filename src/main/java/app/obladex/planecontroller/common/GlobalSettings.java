/*
 * Keeps the app's settings in static fields backed by the "settings" SharedPreferences file:
 * auto-save, right-hand mode, the control protocol index, and the yaw, roll and pitch trims. init
 * must run first, because every method that writes uses the preferences it opens. The change
 * methods update a field and write it at once. The trim setters change memory only, and their
 * values reach storage through saveFlightArguments or resetFlightArguments.
 */
package app.obladex.planecontroller.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GlobalSettings {
    private static SharedPreferences preferences;

    private static boolean autoSave, rightHandMode;
    private static int controlProtocol;
    private static int pitchTrim, yawTrim, rollTrim;

    public static final int PROTOCOL_YD = 0;
    public static final int PROTOCOL_PVTM = 1;

    /**
     * Indexed by the protocol value, so PROTOCOL_YD (0) shows as the first name and PROTOCOL_PVTM
     * (1) as the second.
     */
    public final static String[] ControlProtocolNames = new String[]{
            "PVTM-01", "PVTM-02"
    };

    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        autoSave = preferences.getBoolean("autoSave", true);
        rightHandMode = preferences.getBoolean("rightHand", false);
        controlProtocol = preferences.getInt("controlProtocol", PROTOCOL_YD);

        // Stored trims are restored only when auto-save is on; otherwise each launch starts at
        // zero, and the stored values are left untouched until the next write.
        if (autoSave) {
            yawTrim = preferences.getInt("yawTrim", 0);
            rollTrim = preferences.getInt("rollTrim", 0);
            pitchTrim = preferences.getInt("pitchTrim", 0);
        } else {
            yawTrim = rollTrim = pitchTrim = 0;
        }
    }

    public static boolean isAutoSave() {
        return autoSave;
    }

    public static boolean isRightHandMode() {
        return rightHandMode;
    }

    public static int getControlProtocol() {
        return controlProtocol;
    }

    public static String getControlProtocolName() {
        // Throws if the stored protocol falls outside 0 to 1, the index range of
        // ControlProtocolNames.
        return ControlProtocolNames[controlProtocol];
    }

    public static void changeControlProtocol(int protocol) {
        controlProtocol = protocol;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("controlProtocol", controlProtocol);
        // apply writes in the background, but the field already holds the new value, so reads see
        // it at once.
        editor.apply();
    }

    public static int getYawTrim() {
        return yawTrim;
    }

    /**
     * Memory only; the value is kept across launches only after saveFlightArguments.
     */
    public static void setYawTrim(int trim) {
        yawTrim = trim;
    }

    public static int getRollTrim() {
        return rollTrim;
    }

    public static void setRollTrim(int trim) {
        rollTrim = trim;
    }

    public static int getPitchTrim() {
        return pitchTrim;
    }

    public static void setPitchTrim(int trim) {
        pitchTrim = trim;
    }

    public static void changeAutoSavePreference(boolean autoSave) {
        GlobalSettings.autoSave = autoSave;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autoSave", GlobalSettings.autoSave);
        editor.apply();
        // Changing auto-save in either direction zeroes the trims and persists the zeros.
        resetFlightArguments();
    }

    public static void changeRightHandModePreference(boolean rightHandMode) {
        GlobalSettings.rightHandMode = rightHandMode;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rightHand", GlobalSettings.rightHandMode);
        editor.apply();
    }

    public static void resetFlightArguments() {
        yawTrim = rollTrim = pitchTrim = 0;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("yawTrim", yawTrim);
        editor.putInt("rollTrim", rollTrim);
        editor.putInt("pitchTrim", pitchTrim);
        editor.apply();
    }

    /**
     * Writes the current in-memory trims whatever autoSave is set to.
     */
    public static void saveFlightArguments() {
        SharedPreferences.Editor editor = preferences.edit();
        Log.e("save", yawTrim + " " + rollTrim + " " + pitchTrim);
        editor.putInt("yawTrim", yawTrim);
        editor.putInt("rollTrim", rollTrim);
        editor.putInt("pitchTrim", pitchTrim);
        editor.apply();
    }
}

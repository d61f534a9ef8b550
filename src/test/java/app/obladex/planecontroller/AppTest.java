/*
 * Robolectric tests of the start screen, the help pages, the settings and the hand-mode layout of
 * the control screen. Robolectric shadows grant or deny storage permission, read the latest toast
 * or dialog, and return the intents an activity started. Settings written through GlobalSettings
 * are checked by reading them back after a fresh init, as on the next start.
 */
package app.obladex.planecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.obladex.planecontroller.activity.ControlActivity;
import app.obladex.planecontroller.activity.HelpActivity;
import app.obladex.planecontroller.activity.MainActivity;
import app.obladex.planecontroller.activity.SettingsActivity;
import app.obladex.planecontroller.common.GlobalSettings;
import app.obladex.planecontroller.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Start and home, help, settings. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Both storage permissions, in the order that the result arrays below follow.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void homeShowsVersionAsksForStorageAndMakesTheFoldersOnceGranted() {
        // The folders are removed first, so that their absence before the grant and their presence
        // after it show that the grant creates them.
        TestMedia.removeFolders();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v 1.0.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        // Request code 1 is the one the test then answers in onRequestPermissionsResult.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(new File(FileUtil.PHOTO_PATH).exists());

        // The grant is made both in the shadow application and in the results array, so a later
        // permission check agrees with the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(FileUtil.PHOTO_PATH).isDirectory());
        assertTrue(new File(FileUtil.VIDEO_PATH).isDirectory());

        // Each home button starts its own screen. getNextStartedActivity hands back the started
        // intents one at a time, in order.
        main.findViewById(R.id.help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.power).performClick();
        assertEquals(ControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeClosesWhenStorageIsDenied() {
        TestMedia.removeFolders();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One denied result out of two is enough: the app shows a toast, finishes, and creates no
        // folder.
        main.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("本应用需要读写存储权限，请在设置中打开授权", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertFalse(new File(FileUtil.PHOTO_PATH).exists());
    }

    @Test
    public void helpPagesMoveTheBlueDotAndBackCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.instructions);
        // There are three pages and three dots. The pages are visited from last to first, so each
        // dot turns blue after another page has held it.
        assertEquals(3, pager.getAdapter().getCount());
        int[] dots = {R.id.dot1, R.id.dot2, R.id.dot3};
        for (int page = 2; page >= 0; --page) {
            pager.setCurrentItem(page, false);
            for (int dot = 0; dot != 3; ++dot) {
                ImageView view = help.findViewById(dots[dot]);
                // getCreatedFromResId tells which drawable resource each dot shows; only the
                // current page's dot is blue.
                assertEquals(dot == page ? R.drawable.dot_blue : R.drawable.dot_white, shadowOf(view.getDrawable()).getCreatedFromResId());
            }
        }
        help.findViewById(R.id.back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void settingsChangeAndStayForTheNextStart() {
        // A saved yaw trim of 5 makes it visible when switching auto save off sets the trim back
        // to 0.
        GlobalSettings.setYawTrim(5);
        GlobalSettings.saveFlightArguments();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.version_code)).getText().toString());
        TextView protocol = settings.findViewById(R.id.protocol);
        assertEquals("PVTM-01", protocol.getText().toString());

        Switch autoSave = settings.findViewById(R.id.autosave_switch);
        assertTrue(autoSave.isChecked());
        autoSave.performClick();
        assertEquals(0, GlobalSettings.getYawTrim());
        ((Switch) settings.findViewById(R.id.right_hand_mode_switch)).performClick();
        settings.findViewById(R.id.control_protocol_bar).performClick();
        // clickOnItem(1) picks the second entry in the protocol dialog, which is stored as 1 and
        // shown as PVTM-02.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("PVTM-02", protocol.getText().toString());
        GlobalSettings.setPitchTrim(3);
        // The reset button sets the pitch trim set just above back to 0 and confirms it with a
        // toast.
        settings.findViewById(R.id.reset_flight_arg).performClick();
        assertEquals("飞行参数已重置", ShadowToast.getTextOfLatestToast());
        assertEquals(0, GlobalSettings.getPitchTrim());

        // the next start reads what was stored
        GlobalSettings.init(RuntimeEnvironment.getApplication());
        // All three values come from the clicks above: auto save off, right hand mode on, protocol
        // 1.
        assertFalse(GlobalSettings.isAutoSave());
        assertTrue(GlobalSettings.isRightHandMode());
        assertEquals(1, GlobalSettings.getControlProtocol());
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void rightHandModeMirrorsTheNextControlScreen() {
        // The preference is set before each screen is built, so each pass sees a screen laid out
        // with it.
        for (boolean rightHand : new boolean[] {false, true}) {
            GlobalSettings.changeRightHandModePreference(rightHand);
            ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class).setup();
            int[] throttle = new int[2], direction = new int[2];
            control.get().findViewById(R.id.throttle_panel_holder).getLocationInWindow(throttle);
            control.get().findViewById(R.id.direction_panel_holder).getLocationInWindow(direction);
            // Compared by x position in the window: with right hand mode the throttle panel is to
            // the right of the direction panel, otherwise to its left.
            assertEquals(rightHand, throttle[0] > direction[0]);
            // Each screen is destroyed before the next pass builds another.
            control.pause().stop().destroy();
        }
    }
}

/*
 * Drives the app the way a user would, from the command line. It fakes the WiFi gateway, starts
 * MainActivity, answers the storage permission request, then plays each tap from app.taps against
 * the front activity. A stack of activities models the screens: follow pushes any activity a tap
 * started, creating its surfaces by hand, and pops one that finished. run advances the main looper
 * in 50 ms steps while real threads sleep alongside it. At the end, the front activity and any
 * showing dialog are drawn to a PNG.
 */
package app.obladex.planecontroller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.obladex.planecontroller.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app under Robolectric as Android would (PlaneControllerApp, then MainActivity), plays
 * the user's taps and writes a PNG of the screen it shows. Not a test: run it with
 * mvn -B test -Dtest=StartApp [-Dapp.taps=power,control_panel_ctrl] [-Dapp.wait=3000]
 * [-Dapp.deny=true] [-Dapp.shot=target/screen.png]. A tap is a view id name, long:NAME for a long
 * press, item:N for the Nth row of the dialog shown, or wait:MS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {
    /**
     * A stack of live activities with the front one on top; it is empty once the app has closed.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        // The phone is on the plane's WiFi: the access point (the gateway) is this machine.
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007F;
        // WifiManager hands the app this DhcpInfo, so the app finds its gateway here.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setDhcpInfo(dhcpInfo);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screens.push(main);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean deny = Boolean.getBoolean("app.deny");
        // Grants the permissions only when not denying; the result passed below matches the choice
        // either way.
        if (!deny) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        int result = deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        // No permission dialog is answered here, so the answer is delivered straight to the
        // activity, one result per permission.
        main.onRequestPermissionsResult(1, storage, new int[] {result, result});
        // Gives startup work 300 ms to settle.
        run(300);

        // An unset property splits into one empty string, which is skipped, so no taps are played.
        for (String tap : System.getProperty("app.taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            Activity screen = screens.peek();
            // wait:MS only runs the clock, so follow is not called for it.
            if (tap.startsWith("wait:")) {
                run(Integer.parseInt(tap.substring(5)));
                continue;
            } else if (tap.startsWith("item:")) {
                // Clicks row N of the latest dialog, which must be an AlertDialog.
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                shadowOf(dialog).clickOnItem(Integer.parseInt(tap.substring(5)));
            } else if (tap.startsWith("cell:")) {
                // cell:N taps child N of the list_holder view, passing N as both position and id.
                AdapterView<?> grid = screen.findViewById(screen.getResources().getIdentifier("list_holder", "id", screen.getPackageName()));
                int position = Integer.parseInt(tap.substring(5));
                grid.performItemClick(grid.getChildAt(position), position, position);
            } else {
                boolean longPress = tap.startsWith("long:");
                String name = longPress ? tap.substring(5) : tap;
                // The id is looked up by its name at run time, so any id in the app's resources
                // can be tapped.
                View view = screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
                if (longPress) view.performLongClick(); else view.performClick();
            }
            run(300);
            // After each tap's 300 ms, a started or finished activity is followed.
            follow(screen);
        }
        // A wait of 0, the default, still runs one 50 ms step.
        run(Integer.getInteger("app.wait", 0));
        follow(screens.peek());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (screens.isEmpty()) System.out.println("the app closed");
        else shoot(screens.peek());
    }

    // The activity a tap started comes to the front; one that finished goes away.
    private void follow(Activity screen) throws Exception {
        // Takes the next activity this screen started; each call consumes it.
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The permission request is the system's screen, answered above.
        while (next != null && next.getComponent() == null) next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // The class named in the intent is loaded and built with that same intent, so extras
            // such as path reach it.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, next).setup().get();
            screens.push(started);
            run(300);
            // Surfaces are created only after setup and a first 300 ms, once the views are
            // attached.
            createSurfaces(started.getWindow().getDecorView());
            run(300);
        } else if (screen.isFinishing()) {
            screens.pop();
            System.out.println("closed: " + screen.getClass().getSimpleName());
        }
    }

    // The host's part of a SurfaceView: Robolectric never creates the surface itself.
    private void createSurfaces(View view) {
        // Walks the view tree depth first, so a SurfaceView nested at any depth is found.
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i != ((ViewGroup) view).getChildCount(); ++i)
                createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    // Lets the app's threads work in real time while the main looper's clock keeps pace.
    private void run(int millis) throws InterruptedException {
        // Runs millis / 50 + 1 steps: 300 gives seven steps and 350 ms, while 0 still gives one.
        for (int i = 0; i <= millis / 50; ++i) {
            // Moves the looper clock 50 ms and runs what fell due, then lets the real threads run
            // 50 ms too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void shoot(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Uses the laid-out window size, which comes from the qualifiers in @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills with black first so that areas the views leave transparent show as black.
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        // A dialog has its own window outside the decor view, so it is drawn on top, centred.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // target/screen.png is the path used when app.shot is unset.
        String path = System.getProperty("app.shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + " -> " + path);
    }
}

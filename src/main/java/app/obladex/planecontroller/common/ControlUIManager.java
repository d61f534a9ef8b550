/*
 * Binds the flight-control screen of an Android activity to a ControlListener. It finds the
 * buttons, panels and trim gauges in the control layer, turns taps, drags and optional phone tilt
 * into listener calls, and keeps the toggle state and icons in step. All taps reach onClick, which
 * flips small int or boolean flags, swaps icons and reports the new value. The throttle and
 * direction panels use a touch listener that keeps the handle inside a circle and reports offsets
 * scaled to about -1..1. When tilt control is on, gravity and magnetic sensors drive the direction
 * panel instead. Size-dependent helpers are built after the first layout, and the activity must
 * forward onResume, onPause and onDestroy so the sensor listeners and the waiting popup follow its
 * lifecycle.
 */
package app.obladex.planecontroller.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.activity.SettingsActivity;

/**
 * Holds all control-screen state, one instance per activity: the constructor casts the context to
 * Activity to find its views.
 */
public class ControlUIManager implements View.OnClickListener {
    /**
     * One icon per speed level. The speed field indexes this array, so its length sets how many
     * levels onClick cycles through: three here, 0, 1, 2 and back to 0.
     */
    private final static int[] SPEED_DRAWABLE_IDS = {R.drawable.speed30_new, R.drawable.speed60_new, R.drawable.speed100_new};
    /**
     * Tags passed to PanelOnTouchListener to choose which listener callback and which snapping
     * rules apply.
     */
    private final static int THROTTLE_PANEL = 0;
    private final static int DIRECTION_PANEL = 1;
    /**
     * Fraction of the throttle panel radius within which horizontal movement snaps to the center
     * line; with a 100 px radius the dead band is 25 px on each side.
     */
    private final static float YAW_VALID_THRESHOLD = 0.25f;
    /**
     * Trims are kept as signed steps from -31 to 31. TRIM_OFFSET shifts them to 1..63 before they
     * reach the listener, so a centered trim is sent as 32; the gauges also use 32 to size one
     * step.
     */
    private final static int TRIM_MAX = 31;
    private final static int TRIM_MIN = -31;
    private final static int TRIM_OFFSET = 32;
    /**
     * Fraction of full stick travel, on either axis, that fires a pending flip; FLIP_TIMEOUT is
     * how long the flip stays armed, in milliseconds.
     */
    private final static float FLIP_THRESHOLD = 0.8f;
    private final static int FLIP_TIMEOUT = 5000;
    /**
     * Popup shown centered between showWaitingPop and dismissWaitingPop; initPopupWindow builds it
     * once.
     */
    private PopupWindow waiting;
    private ImageView controlPanelCtrl;
    private View controlPanel;
    private boolean controlPanelVisible;

    private ImageView gyroscopeCtrl;
    private boolean gyroscopeEnabled;

    private ImageView speedCtrl;
    private int speed;
    private ImageView headlessCtrl;
    /**
     * Headless, light and altitude-hold flags are ints toggled with XOR, so the listener receives
     * them as 0 or 1.
     */
    private int headlessEnable;
    private ImageView lightCtrl;
    private int lightON;

    private ImageView revCtrl;
    private ImageView resetSize;
    private ImageView altHoldCtrl;
    /**
     * 0 means the throttle rests at the bottom of its panel; 1 means it rests in the center and
     * the extra alt-hold buttons are shown.
     */
    private int altHoldMode;
    private View altHoldButtons;

    private ImageView buttonsBarCtrl;
    private boolean buttonsBarVisible;
    private View buttonsBar;

    private View controlLayer;
    /**
     * Signed trim steps in -31..31, written to GlobalSettings on every change.
     */
    private int yawTrim;
    private int rollTrim;
    private int pitchTrim;
    private TrimUIManager yawTrimUIManager;
    private TrimUIManager rollTrimUIManager;
    private TrimUIManager pitchTrimUIManager;
    private ControlListener listener;

    private Context context;
    private SensorManager sensorManager;
    private Sensor gravitySensor;
    private Sensor magneticSensor;
    private OrientationSensorListener orientationSensorListener;
    /**
     * True only when both the gravity and the magnetic sensor exist; tilt control needs both to
     * build a rotation matrix.
     */
    private boolean hasOrientationSensor;

    private View throttlePanel;
    private View throttleHandle;

    private View directionPanel;
    private View directionHandle;

    private ImageView flipBtn;
    /**
     * Set once the posted runnable has built the touch listeners, trim gauges and sensor listener.
     */
    private boolean initialized = false;
    /**
     * Armed by the flip button. It is cleared by a second tap, by the timer, or when the direction
     * stick or the tilt passes FLIP_THRESHOLD.
     */
    private boolean waitingForFlip = false;
    private boolean cameraReversed = false;
    private CountDownTimer flipCountDownTimer;

    /**
     * Requires an Activity context whose layout already contains the control layer and both panel
     * holders; every tap target gets this object as its click listener.
     */
    public ControlUIManager(Context context) {
        this.context = context;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor, which is why both
        // results are checked below.
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        hasOrientationSensor = (gravitySensor != null && magneticSensor != null);

        controlLayer = ((Activity) context).findViewById(R.id.control_layer);

        controlLayer.findViewById(R.id.settings).setOnClickListener(this);

        controlPanelCtrl = controlLayer.findViewById(R.id.control_panel_ctrl);
        controlPanelCtrl.setOnClickListener(this);
        controlPanel = controlLayer.findViewById(R.id.control_panel);
        // The control panel starts hidden; onClick toggles its icon and visibility together.
        controlPanel.setVisibility(View.INVISIBLE);
        controlPanelVisible = false;

        gyroscopeCtrl = controlLayer.findViewById(R.id.gyroscope_ctrl);
        gyroscopeCtrl.setOnClickListener(this);
        gyroscopeEnabled = false;
        speedCtrl = controlLayer.findViewById(R.id.speed_ctrl);
        speedCtrl.setOnClickListener(this);
        speed = 0;
        lightCtrl = controlLayer.findViewById(R.id.light_ctrl);
        lightCtrl.setOnClickListener(this);
        // Light starts on (1), while headless, speed and alt-hold start at 0. The listener is told
        // only of later changes, not of these initial values.
        lightON = 1;
        headlessCtrl = controlLayer.findViewById(R.id.headless_ctrl);
        headlessCtrl.setOnClickListener(this);
        headlessEnable = 0;
        revCtrl = controlLayer.findViewById(R.id.rev_camera);
        revCtrl.setOnClickListener(this);

        resetSize = controlLayer.findViewById(R.id.reset_size);
        resetSize.setOnClickListener(this);

        altHoldCtrl = controlLayer.findViewById(R.id.althold_ctrl);
        altHoldCtrl.setOnClickListener(this);
        altHoldMode = 0;
        altHoldButtons = controlLayer.findViewById(R.id.althold_mode_buttons);

        buttonsBarCtrl = controlLayer.findViewById(R.id.buttons_bar_ctrl);
        buttonsBarCtrl.setOnClickListener(this);
        buttonsBarVisible = true;
        buttonsBar = controlLayer.findViewById(R.id.buttons_bar);


        controlLayer.findViewById(R.id.yaw_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.yaw_trim_plus).setOnClickListener(this);
        // Saved trims are restored only when auto-save is on. Otherwise each axis starts centered
        // at 0, even though later changes are still written.
        if (GlobalSettings.isAutoSave())
            yawTrim = GlobalSettings.getYawTrim();
        else
            yawTrim = 0;

        controlLayer.findViewById(R.id.roll_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.roll_trim_plus).setOnClickListener(this);
        if (GlobalSettings.isAutoSave())
            rollTrim = GlobalSettings.getRollTrim();
        else
            rollTrim = 0;

        controlLayer.findViewById(R.id.pitch_trim_minus).setOnClickListener(this);
        controlLayer.findViewById(R.id.pitch_trim_plus).setOnClickListener(this);
        if (GlobalSettings.isAutoSave())
            pitchTrim = GlobalSettings.getPitchTrim();
        else
            pitchTrim = 0;

        flipBtn = controlLayer.findViewById(R.id.flip);
        flipBtn.setOnClickListener(this);

        // The interval equals the timeout, so only onFinish does anything: after 5000 ms an unused
        // flip request is disarmed and the icon reset.
        flipCountDownTimer = new CountDownTimer(FLIP_TIMEOUT, FLIP_TIMEOUT) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                waitingForFlip = false;
                flipBtn.setImageResource(R.drawable.turn360);
            }
        };

        controlLayer.findViewById(R.id.takeoff).setOnClickListener(this);
        controlLayer.findViewById(R.id.land).setOnClickListener(this);
        controlLayer.findViewById(R.id.stop).setOnClickListener(this);
        controlLayer.findViewById(R.id.adjust_gyroscope).setOnClickListener(this);
        controlLayer.findViewById(R.id.one_circle).setOnClickListener(this);
        controlLayer.findViewById(R.id.photo).setOnClickListener(this);
        controlLayer.findViewById(R.id.video).setOnClickListener(this);

        throttlePanel = ((Activity) context).findViewById(R.id.throttle_panel_holder);
        throttleHandle = ((Activity) context).findViewById(R.id.throttle_handle);

        directionPanel = ((Activity) context).findViewById(R.id.direction_panel_holder);
        directionHandle = ((Activity) context).findViewById(R.id.direction_handle);

        // View sizes are only known after layout, so the size-dependent helpers are built here
        controlPanel.post(new Runnable() {
            @Override
            public void run() {
                // Keeps the helpers from being built more than once.
                if (!initialized) {
                    throttlePanel.setOnTouchListener(new PanelOnTouchListener(throttlePanel, throttleHandle, controlPanel, THROTTLE_PANEL));
                    directionPanel.setOnTouchListener(new PanelOnTouchListener(directionPanel, directionHandle, controlPanel, DIRECTION_PANEL));

                    yawTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.yaw_trim), TrimUIManager.YAW);
                    // Each gauge is drawn at its current value right away, so restored trims show
                    // before the first tap.
                    yawTrimUIManager.invalidate(yawTrim);
                    rollTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.roll_trim), TrimUIManager.ROLL);
                    rollTrimUIManager.invalidate(rollTrim);
                    pitchTrimUIManager = new TrimUIManager(controlLayer.findViewById(R.id.pitch_trim), TrimUIManager.PITCH);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    // Without both sensors no tilt listener is created, and the gyroscope button
                    // only shows a toast.
                    if (hasOrientationSensor)
                        orientationSensorListener = new OrientationSensorListener(directionPanel, directionHandle);
                    initialized = true;
                }
            }
        });
        // The waiting popup does not depend on view sizes, so it is built at once.
        initPopupWindow();
    }

    /**
     * Recenters the direction stick, puts the throttle at its rest position and reports both
     * neutral values. Then it re-registers the tilt listener if tilt control was on; call this
     * from the activity's onResume.
     */
    public void onResume() {
        resetDirectionPanel();
        resetThrottlePanel();
        if (gyroscopeEnabled) {
            sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Unregisters the tilt sensors while paused. gyroscopeEnabled stays set, so onResume can
     * register them again.
     */
    public void onPause() {
        if (gyroscopeEnabled) {
            sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
            sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
        }
    }

    /**
     * Dismisses the waiting popup if it is still on screen when the activity is destroyed.
     */
    public void onDestroy() {
        if (waiting.isShowing()) {
            waiting.dismiss();
        }
    }

    /**
     * Lays out the direction handle at the middle of its panel, using the panel width for both
     * axes, and reports {0, 0}. Example: a 300 px panel with a 60 px handle puts the handle at
     * 120..180 on both axes.
     */
    private void resetDirectionPanel() {
        int half = directionPanel.getWidth() / 2;
        int size = directionHandle.getWidth() / 2;
        directionHandle.layout(half - size, half - size, half + size, half + size);
        if (listener != null) {
            listener.onDirectionPanelChange(new float[]{0.0f, 0.0f});
        }
    }

    /**
     * Puts the throttle handle at the rest position for the current alt-hold mode and reports it.
     * In mode 0 the handle sits at the bottom and reports {0, -1}, full down; in mode 1 it sits at
     * the center and reports {0, 0}.
     */
    private void resetThrottlePanel() {
        int size = throttleHandle.getWidth() / 2;
        int half = throttlePanel.getWidth() / 2;
        if (altHoldMode == 0) {
            // Center Y of a handle resting on the bottom edge. Example: with a 300 px panel and a
            // 60 px handle, bottom = 270 and the handle spans 240..300.
            int bottom = throttlePanel.getHeight() - throttleHandle.getHeight() / 2;
            throttleHandle.layout(half - size, bottom - size, half + size, bottom + size);
            if (listener != null) {
                listener.onThrottlePanelChange(new float[]{0.0f, -1.0f});
            }
        } else {

            throttleHandle.layout(half - size, half - size, half + size, half + size);
            if (listener != null) {
                listener.onThrottlePanelChange(new float[]{0.0f, 0.0f});
            }
        }
    }

    /**
     * Dispatches on the view id. Each toggle updates its flag, then its icon, then tells the
     * listener, so the listener gets the value the icon now shows.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.adjust_gyroscope:
                listener.onAction(PlaneStatus.ADJUST_GYROSCOPE);
                break;
            case R.id.althold_ctrl:
                // XOR flips between 0 and 1.
                altHoldMode ^= 1;
                if (altHoldMode == 1) {
                    altHoldCtrl.setImageResource(R.drawable.althold_on);
                    altHoldButtons.setVisibility(View.VISIBLE);
                } else {
                    altHoldCtrl.setImageResource(R.drawable.althold);
                    altHoldButtons.setVisibility(View.INVISIBLE);
                }
                // The throttle rest position depends on the mode, so the handle moves and its new
                // neutral value is reported before the mode change is announced.
                resetThrottlePanel();
                listener.onAltHoldModeChange(altHoldMode);
                break;
            case R.id.buttons_bar_ctrl:
                if (buttonsBarVisible) {
                    buttonsBarCtrl.setImageResource(R.drawable.show_bar);
                    buttonsBar.setVisibility(View.INVISIBLE);
                    buttonsBarVisible = false;
                } else {
                    buttonsBarCtrl.setImageResource(R.drawable.hide_bar);
                    buttonsBar.setVisibility(View.VISIBLE);
                    buttonsBarVisible = true;
                }
                break;
            case R.id.control_panel_ctrl:
                if (controlPanelVisible) {
                    controlPanelCtrl.setImageResource(R.drawable.hide);
                    controlPanel.setVisibility(View.INVISIBLE);
                    controlPanelVisible = false;
                    // Hiding the panel reports true to onVideoCtrlChange; showing it reports
                    // false.
                    listener.onVideoCtrlChange(true);
                } else {
                    controlPanelCtrl.setImageResource(R.drawable.show);
                    controlPanel.setVisibility(View.VISIBLE);
                    controlPanelVisible = true;
                    // Each time the panel is shown, the cursors are laid out again from the stored
                    // trims.
                    yawTrimUIManager.invalidate(yawTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    listener.onVideoCtrlChange(false);
                }
                break;
            case R.id.flip:
                // The first tap arms the flip for FLIP_TIMEOUT and sends FLIP. While armed,
                // pushing a stick past the threshold sends FLIP_ONCE under PROTOCOL_YD. A second
                // tap while armed only disarms and does not tell the listener.
                if (!waitingForFlip) {
                    waitingForFlip = true;
                    flipCountDownTimer.start();
                    flipBtn.setImageResource(R.drawable.turn360_pressed);
                    listener.onAction(PlaneStatus.FLIP);
                } else {
                    waitingForFlip = false;
                    flipCountDownTimer.cancel();
                    flipBtn.setImageResource(R.drawable.turn360);
                }
                break;
            case R.id.gyroscope_ctrl:
                // Without both sensors only a short toast is shown, and the flag stays off.
                if (!hasOrientationSensor) {
                    Toast.makeText(context, "您的设备未配备重力传感器或地磁传感器,请使用手动操作", Toast.LENGTH_SHORT).show();
                } else {
                    if (gyroscopeEnabled) {
                        gyroscopeCtrl.setImageResource(R.drawable.gravity);
                        sensorManager.unregisterListener(orientationSensorListener, gravitySensor);
                        sensorManager.unregisterListener(orientationSensorListener, magneticSensor);
                        gyroscopeEnabled = false;
                        // Turning tilt off recenters the stick and reports {0, 0}, so the last
                        // tilt value is not left applied.
                        resetDirectionPanel();
                    } else {
                        gyroscopeCtrl.setImageResource(R.drawable.gravity_on);
                        // SENSOR_DELAY_GAME gives frequent updates, and each event moves the
                        // handle and calls the listener.
                        sensorManager.registerListener(orientationSensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
                        sensorManager.registerListener(orientationSensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
                        gyroscopeEnabled = true;
                    }
                }
                break;

            case R.id.headless_ctrl:
                headlessEnable ^= 1;
                if (headlessEnable == 1)
                    headlessCtrl.setImageResource(R.drawable.headless_on);
                else
                    headlessCtrl.setImageResource(R.drawable.headless);
                listener.onHeadlessModeChange(headlessEnable);
                break;
            case R.id.rev_camera:
                if (cameraReversed)
                    revCtrl.setImageResource(R.drawable.rev);
                else
                    revCtrl.setImageResource(R.drawable.rev_pressed);
                // The icon is chosen from the old value; then the flag flips and the new value is
                // reported.
                cameraReversed = !cameraReversed;
                listener.onCameraReverseChange(cameraReversed);
                break;
            case R.id.reset_size:
                // Resets all three trims to 0, saves them and sends the centered value 32 for each
                // axis.
                yawTrim = 0;
                GlobalSettings.setYawTrim(yawTrim);
                yawTrimUIManager.invalidate(yawTrim);
                if (listener != null) {
                    listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                }

                rollTrim = 0;
                GlobalSettings.setRollTrim(rollTrim);
                rollTrimUIManager.invalidate(rollTrim);
                if (listener != null) {
                    listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                }

                pitchTrim = 0;
                GlobalSettings.setPitchTrim(pitchTrim);
                pitchTrimUIManager.invalidate(pitchTrim);
                if (listener != null) {
                    listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                }
                break;
            case R.id.light_ctrl:
                lightON ^= 1;
                if (lightON == 1)
                    lightCtrl.setImageResource(R.drawable.light_on);
                else
                    lightCtrl.setImageResource(R.drawable.light_off);
                listener.onLightCtrlChange(lightON);
                break;
            case R.id.photo:
                listener.onTakePhoto();
                break;
            case R.id.video:
                listener.onTakeVideo();
                break;
            case R.id.settings:
                Intent intent = new Intent(context, SettingsActivity.class);
                context.startActivity(intent);
                break;
            case R.id.speed_ctrl:
                // Cycles 0 → 1 → 2 → 0; the modulo keeps the index inside SPEED_DRAWABLE_IDS.
                speed = (speed + 1) % SPEED_DRAWABLE_IDS.length;
                speedCtrl.setImageResource(SPEED_DRAWABLE_IDS[speed]);
                listener.onSpeedChange(speed);
                break;
            case R.id.yaw_trim_minus:
                // Each trim button moves one step and stops at the range ends: at -31, a minus tap
                // does nothing and sends nothing. The saved value, the gauge and the listener all
                // get the new trim; for example -5 becomes -6 and the listener receives 26.
                if (yawTrim > TRIM_MIN) {
                    --yawTrim;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);
                    if (listener != null) {
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }
                }
                break;
            case R.id.yaw_trim_plus:
                // The plus side stops at 31, which is sent as 63.
                if (yawTrim < TRIM_MAX) {
                    ++yawTrim;
                    GlobalSettings.setYawTrim(yawTrim);
                    yawTrimUIManager.invalidate(yawTrim);
                    if (listener != null) {
                        listener.onYawTrimChange(yawTrim + TRIM_OFFSET);
                    }
                }
                break;
            // Roll and pitch follow the same pattern as yaw, with their own fields and callbacks.
            case R.id.roll_trim_minus:
                if (rollTrim > TRIM_MIN) {
                    --rollTrim;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    if (listener != null) {
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }
                }
                break;
            case R.id.roll_trim_plus:
                if (rollTrim < TRIM_MAX) {
                    ++rollTrim;
                    GlobalSettings.setRollTrim(rollTrim);
                    rollTrimUIManager.invalidate(rollTrim);
                    if (listener != null) {
                        listener.onRollTrimChange(rollTrim + TRIM_OFFSET);
                    }
                }
                break;
            case R.id.pitch_trim_minus:
                if (pitchTrim > TRIM_MIN) {
                    --pitchTrim;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    if (listener != null) {
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }
                }
                break;
            case R.id.pitch_trim_plus:
                if (pitchTrim < TRIM_MAX) {
                    ++pitchTrim;
                    GlobalSettings.setPitchTrim(pitchTrim);
                    pitchTrimUIManager.invalidate(pitchTrim);
                    if (listener != null) {
                        listener.onPitchTrimChange(pitchTrim + TRIM_OFFSET);
                    }
                }
                break;
            // Takeoff, land, stop and self-rotate each map straight to a PlaneStatus action code,
            // with no local state.
            case R.id.takeoff:
                listener.onAction(PlaneStatus.TAKEOFF);
                break;
            case R.id.land:
                listener.onAction(PlaneStatus.LAND);
                break;
            case R.id.stop:
                listener.onAction(PlaneStatus.STOP);
                break;
            case R.id.one_circle:
                listener.onAction(PlaneStatus.SELF_ROTATE);
                break;
            default:
                break;
        }
    }

    /**
     * Only one listener is kept, and a later call replaces it. Several onClick handlers use it
     * directly, so set it before the screen accepts taps.
     */
    public void setControlListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Receives every control change. Touch stick values are {x, y} pairs scaled to about -1..1,
     * with right and up positive. Trims arrive offset into 1..63, mode flags as 0 or 1, speed as
     * 0..2, and action codes come from PlaneStatus.
     */
    public interface ControlListener {
        void onDirectionPanelChange(float[] value);

        void onThrottlePanelChange(float[] value);

        void onYawTrimChange(int degree);

        void onRollTrimChange(int degree);

        void onPitchTrimChange(int degree);

        void onSpeedChange(int mode);

        void onHeadlessModeChange(int mode);

        void onLightCtrlChange(int mode);

        void onAltHoldModeChange(int mode);

        void onVideoCtrlChange(boolean on);

        void onAction(int action);

        boolean onTakePhoto();

        boolean onTakeVideo();

        void onCameraReverseChange(boolean on);
    }

    /**
     * Builds the waiting popup from its layout, with a transparent background and content-sized
     * width and height.
     */
    private void initPopupWindow() {
        View v = LayoutInflater.from(context).inflate(R.layout.waiting, null);
        waiting = new PopupWindow(context);
        waiting.setContentView(v);
        waiting.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorTransparent)));
        waiting.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        waiting.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        waiting.setOutsideTouchable(false);
    }

    /**
     * Shows the popup centered over the control layer; pair each call with dismissWaitingPop.
     */
    public void showWaitingPop() {
        waiting.showAtLocation(controlLayer, Gravity.CENTER, 0, 0);
    }

    public void dismissWaitingPop() {
        waiting.dismiss();
    }

    /**
     * Moves the direction handle from phone tilt. It keeps the latest gravity and magnetic
     * readings, derives pitch and roll from them, caps the tilt at 45 degrees and maps it onto the
     * panel as if it were a drag.
     */
    private class OrientationSensorListener implements SensorEventListener {
        /**
         * A tilt of PI/4 radians (45°) counts as full stick deflection.
         */
        static final double MAX_ARC = Math.PI / 4;
        View container;
        View handle;
        int centerX;
        int centerY;
        int panelRadius;
        int handleRadius;
        /**
         * Each event updates one of these arrays, and the result is recomputed from both.
         */
        float[] gravityValues = new float[3];
        float[] magneticValues = new float[3];
        double angleX;
        double angleY;

        OrientationSensorListener(View container, View handle) {
            this.container = container;
            this.handle = handle;
            // Geometry is read once from the laid-out views. panelRadius is how far the handle
            // center may travel while the handle stays inside the panel; for example, a 300 px
            // panel with a 60 px handle gives 150 - 30 = 120.
            centerX = this.container.getWidth() / 2;
            centerY = this.container.getHeight() / 2;
            handleRadius = this.handle.getWidth() / 2;
            panelRadius = centerX - handleRadius;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The values are copied because the framework may reuse the event's array between
            // callbacks.
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
                gravityValues = event.values.clone();
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                magneticValues = event.values.clone();

            float rotation[] = new float[9];
            float values[] = new float[3];
            // The rotation matrix is built from both vectors. getOrientation then gives azimuth,
            // pitch and roll in radians, of which only pitch and roll are used.
            SensorManager.getRotationMatrix(rotation, null, gravityValues, magneticValues);
            SensorManager.getOrientation(rotation, values);

            // Roll feeds the vertical axis and pitch the horizontal one.
            angleY = values[2];
            angleX = values[1];
            // Clamp the tilt vector to the maximum arc
            double sum = Math.sqrt(angleX * angleX + angleY * angleY);
            if (sum > MAX_ARC) {
                // Scaling both angles by the same k keeps the tilt direction. For example, pitch
                // 0.6 and roll 0.8 have length 1.0, so k ≈ 0.785 and they become 0.47 and 0.63.
                double k = MAX_ARC / sum;
                angleX *= k;
                angleY *= k;
            }
            // Dividing by MAX_ARC maps the tilt to -1..1, and pitch is negated. With the values
            // above, fX = -0.6 and fY = 0.8.
            float fX = (float) (-angleX / MAX_ARC);
            float fY = (float) (angleY / MAX_ARC);
            // Same trigger as the touch panel, but on the normalized tilt. Either axis past 0.8
            // disarms the flip and cancels its timer. FLIP_ONCE is only sent under control protocol
            // PROTOCOL_YD.
            if(waitingForFlip && (Math.abs(fX) > FLIP_THRESHOLD || Math.abs(fY) > FLIP_THRESHOLD)) {
                waitingForFlip = false;
                flipCountDownTimer.cancel();
                flipBtn.setImageResource(R.drawable.turn360);
                if (GlobalSettings.getControlProtocol() == GlobalSettings.PROTOCOL_YD)
                    listener.onAction(PlaneStatus.FLIP_ONCE);
            }
            if (listener != null) {
                listener.onDirectionPanelChange(new float[]{fX, fY});
            }
            // Screen y grows downward, so fY is subtracted: with panelRadius 120, fY = 0.8 puts
            // the handle center 96 px above the panel center.
            int x = (int) (fX * panelRadius);
            int y = (int) (fY * panelRadius);
            handle.layout(centerX + x - handleRadius, centerY - y - handleRadius,
                    centerX + x + handleRadius, centerY - y + handleRadius);
        }
    }

    /**
     * Drags a handle inside a circular panel, returns it to a rest position when the finger lifts,
     * and reports its offset from center divided by the radius.
     */
    private class PanelOnTouchListener implements View.OnTouchListener {
        private View container;
        private View root;
        private View handle;
        private int which;
        /**
         * Geometry is in the container's own coordinates, the same frame MotionEvent.getX and getY
         * give to a listener on that container.
         */
        private int centerX;
        private int centerY;
        private int bottomY;
        private int offsetX;
        private int offsetY;
        private int handleRadius;
        private int panelRadius = 0;
        private int yawThreshold;

        PanelOnTouchListener(View container, View handle, View root, int which) {
            this.container = container;
            this.handle = handle;
            this.which = which;
            this.root = root;

            centerX = this.container.getWidth() / 2;
            centerY = this.container.getHeight() / 2;
            bottomY = this.container.getHeight() - this.handle.getHeight() / 2;
            offsetX = this.root.getLeft() + this.container.getLeft();
            offsetY = this.root.getTop() + this.container.getTop();

            handleRadius = this.handle.getWidth() / 2;
            // How far the handle center can travel while the whole handle stays within the panel
            // width.
            panelRadius = this.container.getWidth() / 2 - this.handle.getWidth() / 2;
            yawThreshold = (int) (panelRadius * YAW_VALID_THRESHOLD);
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // While tilt control is on, the direction panel swallows touches so that only the
            // sensor moves its handle.
            if (which == DIRECTION_PANEL && gyroscopeEnabled)
                return true;
            int x = (int) e.getX();
            int y = (int) e.getY();
            // On the throttle panel small or steep horizontal moves are snapped to the center line
            if (which == THROTTLE_PANEL) {
                if (Math.abs(x - centerX) <= yawThreshold)
                    x = centerX;
                else {
                    // Past the dead band, the angle uses only the distance beyond it, and a move
                    // steeper than 45° snaps too. Example with yawThreshold 25: dx 60 and dy 50
                    // give yaw 35 and an angle of about 0.96, above 0.785, so x snaps; with dy 20
                    // the angle is about 0.52 and x is kept.
                    int yaw = Math.abs(x - centerX) - yawThreshold;
                    double angle = Math.atan2(Math.abs(y - centerY), yaw);
                    if (angle > Math.PI / 4)
                        x = centerX;
                }
            }
            int cX = centerX;
            int cY = centerY;

            // Masking with 0xFF drops the pointer index, so only the action kind is compared.
            // Actions other than down, move and up are consumed without moving the handle.
            switch (e.getAction() & 0xFF) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Inside the circle the handle follows the finger; outside, it is pinned to
                    // the rim along the line from the center to the finger.
                    if (Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)) <= panelRadius) {
                        cX = x;
                        cY = y;
                    } else {
                        // Dividing doubles by zero gives infinity or NaN instead of throwing, and
                        // the vertical branch below does not use k. Example: with center (150,
                        // 150) and radius 120, a touch at (400, 150) gives k = 0, angle 0 and a
                        // handle at (270, 150); a touch at (-100, 150) adds PI and gives (30,
                        // 150).
                        double k = (double) (y - centerY) / (double) (x - centerX);
                        if (x - centerX != 0) {
                            double angle = Math.atan(k);
                            if (x - centerX < 0)
                                angle += Math.PI;
                            cX = (int) (centerX + panelRadius * Math.cos(angle));
                            cY = (int) (centerY + panelRadius * Math.sin(angle));
                        } else {
                            cX = centerX;
                            cY = (y > centerY) ? (centerY + panelRadius) : (centerY - panelRadius);
                        }
                    }
                    // Only the direction panel fires the flip, when either axis of the pinned
                    // handle passes 80% of the radius, for example more than 96 px with radius
                    // 120.
                    if(waitingForFlip && which == DIRECTION_PANEL &&
                            (Math.abs(cX - centerX) > panelRadius*FLIP_THRESHOLD
                            || Math.abs(cY - centerY) > panelRadius*FLIP_THRESHOLD)){
                        waitingForFlip = false;
                        flipCountDownTimer.cancel();
                        flipBtn.setImageResource(R.drawable.turn360);
                        if (GlobalSettings.getControlProtocol() == GlobalSettings.PROTOCOL_YD)
                            listener.onAction(PlaneStatus.FLIP_ONCE);
                    }
                    handle.layout(cX - handleRadius, cY - handleRadius,
                            cX + handleRadius, cY + handleRadius);
                    if (listener != null) {
                        // Normalized output with up positive: a handle at (270, 150), with center
                        // (150, 150) and radius 120, sends {1.0, 0.0}.
                        float fX = (float) (cX - centerX) / (float) panelRadius;
                        float fY = (float) (centerY - cY) / (float) panelRadius;
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(new float[]{
                                        fX, fY
                                });
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(new float[]{
                                        fX, fY
                                });
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // On release the x axis always recenters. In alt-hold mode 0 the throttle keeps
                // its last height, so the throttle holds; the direction stick and the alt-hold
                // throttle return to center.
                case MotionEvent.ACTION_UP:
                    cX = centerX;
                    if (which == THROTTLE_PANEL && altHoldMode == 0)
                        cY = throttleHandle.getTop() + throttleHandle.getHeight() / 2;
                    else
                        cY = centerY;
                    handle.layout(cX - handleRadius, cY - handleRadius,
                            cX + handleRadius, cY + handleRadius);

                    if (listener != null) {
                        float fX = (float) (cX - centerX) / (float) panelRadius;
                        float fY = (float) (centerY - cY) / (float) panelRadius;
                        switch (which) {
                            case THROTTLE_PANEL:
                                listener.onThrottlePanelChange(new float[]{
                                        fX, fY
                                });
                                break;
                            case DIRECTION_PANEL:
                                listener.onDirectionPanelChange(new float[]{
                                        fX, fY
                                });
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
            // Returning true keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    /**
     * Places a trim gauge cursor inside its container from a signed trim value; pitch moves it
     * vertically, and yaw and roll move it horizontally.
     */
    private class TrimUIManager {
        final static int YAW = 0;
        final static int ROLL = 1;
        final static int PITCH = 2;
        View cursor;
        int centerX;
        int centerY;
        int cursorWidth;
        int cursorHeight;
        int type;
        /**
         * Pixels per trim step: half the free travel divided by 32, so ±31 stays just inside the
         * container. Example: a 330 px wide container with a 10 px cursor gives (320 / 32) / 2 = 5
         * px per step.
         */
        float step;

        TrimUIManager(final View container, int type) {
            this.type = type;
            centerX = container.getWidth() / 2;
            centerY = container.getHeight() / 2;
            if (type == PITCH) {
                cursor = container.findViewById(R.id.pitch_trim_cursor);
                step = (container.getHeight() - cursor.getHeight()) / (float) TRIM_OFFSET / (float) 2;
            } else if (type == ROLL) {
                cursor = container.findViewById(R.id.roll_trim_cursor);
                step = (container.getWidth() - cursor.getWidth()) / (float) TRIM_OFFSET / (float) 2;
            } else {
                cursor = container.findViewById(R.id.yaw_trim_cursor);
                step = (container.getWidth() - cursor.getWidth()) / (float) TRIM_OFFSET / (float) 2;
            }
            // Half sizes, used to lay the cursor out around its computed center.
            cursorHeight = cursor.getHeight() / 2;
            cursorWidth = cursor.getWidth() / 2;
        }

        /**
         * Moves the cursor center step * t away from the middle, down for positive pitch and right
         * otherwise. The cast truncates toward zero, so with step 5, t = 31 lands 155 px off
         * center.
         */
        void invalidate(int t) {
            if (type == PITCH)
                cursor.layout(centerX - cursorWidth, centerY + (int) (step * t) - cursorHeight,
                        centerX + cursorWidth, centerY + (int) (step * t) + cursorHeight);
            else
                cursor.layout(centerX + (int) (step * t) - cursorWidth, centerY - cursorHeight,
                        centerX + (int) (step * t) + cursorWidth, centerY + cursorHeight);
        }
    }
}

/*
 * Ties the flight-control screen, the video pipeline and the two UDP sockets together. The
 * constructor wires each listener and starts the receive socket, the send socket, the reliable
 * command sender and a paced sender thread. handshake() has to succeed first: its reply sets
 * planeReady, records the device version, activates video and asks the camera to stream. After
 * that, UI callbacks write stick, trim and mode values into one shared PlaneStatus, which
 * ControlTask sends every 20 ms while control is enabled. pause() and resume() follow the host
 * screen's lifecycle, and stop() is the final call.
 */
package app.obladex.planecontroller.common;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.udp.UdpRecvSocket;
import app.obladex.planecontroller.udp.UdpSendSocket;
import app.obladex.planecontroller.util.AviEncoder;

import java.nio.charset.Charset;

/**
 * One object receives acknowledgements, device commands, UI control events and video start/stop
 * requests. The methods marked as called off the UI thread post any view work through
 * runOnUiThread.
 */
public class PlaneController implements UdpRecvSocket.AckRecvListener, UdpRecvSocket.CmdRecvListener, ControlUIManager.ControlListener, VideoController.VideoCtrlCallback {
    private static final boolean DEBUG_SHOW_SINGLE_LOG = true;
    private static final boolean DEBUG_SHOW_WHOLE_LOG = false;
    /**
     * Set once a handshake reply is handled and never cleared here. It gates getFpvVersion,
     * enabling control, and whether ControlTask sends frames.
     */
    private boolean planeReady;
    private ControlUIManager controlUIManager;
    private VideoController videoController;
    private UdpRecvSocket udpRecvSocket;
    private UdpSendSocket udpSendSocket;
    private ReliableCommandSender commandSender;
    private PlaneStatus planeStatus;
    private ControlTask controlTask;
    private static final long WAIT_TIMEOUT = 5 * 1000;
    /**
     * One-shot five-second timer: the tick interval equals the total, so onFinish is the part that
     * matters. If no handshake reply cancels it first, it shows a toast asking the user to check
     * they joined the camera's wifi hotspot, hides the waiting popup and sets handshakeTimeout.
     */
    private CountDownTimer handshakeCountDownTimer = new CountDownTimer(WAIT_TIMEOUT, WAIT_TIMEOUT) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Toast.makeText(context, "无法连接到摄像头，请确认已连接至正确的wifi热点", Toast.LENGTH_SHORT).show();
            controlUIManager.dismissWaitingPop();
            handshakeTimeout = true;
        }
    };
    /**
     * Once set, onAckReceived ignores any later handshake acknowledgement.
     */
    private boolean handshakeTimeout;
    /**
     * Records whether the user has switched control on; resume() and pause() only touch
     * ControlTask when this and planeReady are both true.
     */
    private boolean controlEnable;
    private View photoBtn;
    private View videoBtn;
    private Context context;
    private String fpvVersion;

    /**
     * The context must be an Activity showing the photo and video buttons, since it is cast for
     * findViewById and runOnUiThread. Received JPEG frames go straight to VideoController,
     * acknowledgements go to the ReliableCommandSender, and device commands come to this object.
     */
    public PlaneController(Context context) {
        this.context = context;
        photoBtn = ((Activity)context).findViewById(R.id.photo);
        videoBtn = ((Activity)context).findViewById(R.id.video);
        controlUIManager = new ControlUIManager(context);
        controlUIManager.setControlListener(this);

        videoController = new VideoController(context);
        videoController.setVideoCtrlCallback(this);

        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock multicastLock = wifiMgr.createMulticastLock("PVTM UDP");
        udpRecvSocket = new UdpRecvSocket(multicastLock);
        udpRecvSocket.setJpegRecvListener(videoController);
        udpRecvSocket.setCmdRecvListener(this);
        udpRecvSocket.receive();

        udpSendSocket = new UdpSendSocket(context);
        udpSendSocket.start();

        commandSender = new ReliableCommandSender(5, udpSendSocket);
        udpRecvSocket.setAckRecvListener(commandSender);
        commandSender.start();

        // Created before ControlTask starts, so the field is already set by the time the task can
        // read it.
        planeStatus = new PlaneStatus();

        // The thread starts paused and sends nothing until restart() is called.
        controlTask = new ControlTask();
        controlTask.start();
    }

    public void resume() {
        controlUIManager.onResume();
        videoController.resume();
        udpRecvSocket.resume();
        // Control frames resume only if the plane answered the handshake and the user had control
        // switched on; otherwise the task stays paused.
        if (planeReady && controlEnable) {
            controlTask.restart();
        }
    }

    public void pause() {
        controlUIManager.onPause();
        videoController.pause();
        udpRecvSocket.pause();
        if (planeReady && controlEnable) {
            controlTask.pause();
        }
    }

    /**
     * The timer and command sender stop first, so no timeout or retry fires while the rest shuts
     * down. The control thread goes next, then the sockets and video, and the UI last.
     */
    public void stop() {
        handshakeCountDownTimer.cancel();

        commandSender.stop();

        controlTask.kill();
        // wake the task so it can see it was killed
        controlTask.restart();

        udpRecvSocket.close();

        videoController.stop();

        udpSendSocket.close();

        controlUIManager.onDestroy();
    }

    /**
     * Does nothing once planeReady is set. Success can arrive through this callback or through
     * onAckReceived, and both run the same steps.
     */
    public void handshake() {
        if (!planeReady) {
            // Started before the command is queued, since the answer can cancel it at once.
            handshakeCountDownTimer.start();
            commandSender.commitCommand(ReliableCommandSender.SendingRequest.newMustSendRequest(CtrlCommand.newHandshakeCmd(), new ReliableCommandSender.FinishSendingCallback() {
                @Override
                public void onFinishSending(boolean result, byte[] version, int vlen) {
                    // A false result leaves the timer running, so the timeout toast still appears
                    // after five seconds.
                    if (result) {
                        handshakeCountDownTimer.cancel();
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controlUIManager.dismissWaitingPop();
                            }
                        });
                        // The reply length picks the layout. With 20 bytes, bytes 1 to 19 are the
                        // ASCII version. With 21 bytes, byte 1 is a frame rate read unsigned, so
                        // 0x1E gives 30, and bytes 2 to 20 are the version. A length of 0 or 1
                        // marks the device as "OLD"; any other length leaves fpvVersion unchanged.
                        if (vlen > 1) {
                            if (vlen == 20) {
                                fpvVersion = new String(version, 1, vlen - 1, Charset.forName("ASCII"));
                            }
                            else if (vlen == 21) {
                                fpvVersion = new String(version, 2, vlen - 2, Charset.forName("ASCII"));
                                AviEncoder.setFPS(version[1] & 0x000000FF);
                            }
                        }
                        else
                            fpvVersion = "OLD";
                        // Video is activated locally before the enable-camera command is queued.
                        planeReady = true;
                        videoController.activate();
                        videoResume();
                    }
                }
            }));
            controlUIManager.showWaitingPop();
        }
    }

    public boolean isPlaneReady() {
        return planeReady;
    }

    /**
     * Returns null before the handshake succeeds. It can also be null afterwards if the reply had
     * a length the parser does not handle.
     */
    public String getFpvVersion() {
        if (planeReady)
            return fpvVersion;
        return null;
    }

    /**
     * This is a must-send request, so the reliable sender retries the camera enable; videoPause
     * below uses a normal request instead.
     */
    @Override
    public void videoResume() {
        Log.d("video control callback", "video resume");
        CtrlCommand.Builder cmdBuilder = new CtrlCommand.Builder();
        cmdBuilder.setType(CtrlCommand.CMD_TYPE_CAMERA);
        cmdBuilder.setPayload(CtrlCommand.CMD_ENABLE_CAMERA);
        commandSender.commitCommand(ReliableCommandSender.SendingRequest.newMustSendRequest(cmdBuilder.create(), null));
    }

    @Override
    public void videoPause() {
        Log.d("video control callback", "video pause");
        CtrlCommand.Builder cmdBuilder = new CtrlCommand.Builder();
        cmdBuilder.setType(CtrlCommand.CMD_TYPE_CAMERA);
        cmdBuilder.setPayload(CtrlCommand.CMD_DISABLE_CAMERA);
        commandSender.commitCommand(ReliableCommandSender.SendingRequest.newNormalSendRequest(cmdBuilder.create(), null));
    }

    // 以下方法在非ui线程环境下调用
    @Override
    public void onAckReceived(byte[] payload, int len) {
        // Only handshake acknowledgements are acted on: payload[0] is the echoed command code and
        // len counts the valid bytes. The steps mirror the success path of the callback in
        // handshake(), including the version parsing by length.
        if (payload[0] == CtrlCommand.CMD_HANDSHAKE) {
            if (!handshakeTimeout) {
                handshakeCountDownTimer.cancel();
                // 更新ui要更新到主线程
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controlUIManager.dismissWaitingPop();
                    }
                });
                if (len > 1) {
                    if (len == 20) {
                        fpvVersion = new String(payload, 1, len - 1, Charset.forName("ASCII"));
                    }
                    else if (len == 21) {
                        fpvVersion = new String(payload, 2, len - 2, Charset.forName("ASCII"));
                        AviEncoder.setFPS(payload[1] & 0x000000FF);
                    }
                }
                else
                    fpvVersion = "OLD";
                planeReady = true;
                videoController.activate();
                videoResume();
            }
        }
    }

    @Override
    public void onCmdReceived(byte[] payload, int type) {
        // Only camera-type commands are acted on. A photo or video request from the device is
        // replayed as a click on the matching button, so it takes the same path as a tap; other
        // codes are ignored.
        if (type == CtrlCommand.CMD_TYPE_CAMERA) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (payload[0]) {
                        case CtrlCommand.CMD_TAKE_PHOTO:
                            controlUIManager.onClick(photoBtn);
                            break;
                        case CtrlCommand.CMD_TAKE_VIDEO:
                            controlUIManager.onClick(videoBtn);
                            break;
                    }
                }
            });
        }
    }

    // 以下方法在ui线程环境下调用
    @Override
    public void onVideoCtrlChange(boolean pause) {
        // Ignored until the handshake succeeds. Turning control off also queues a must-send
        // stop-control command, so the plane gets an explicit stop once the periodic frames cease.
        if (planeReady) {
            if (!pause) {
                Log.e("control task", "restart");
                controlEnable = true;
                controlTask.restart();
            }
            else {
                Log.e("control task", "pause");
                controlEnable = false;
                controlTask.pause();
                CtrlCommand.Builder cmdBuilder = new CtrlCommand.Builder();
                cmdBuilder.setType(CtrlCommand.CMD_TYPE_REMOTE_CTRL);
                cmdBuilder.setPayload(new byte[] { CtrlCommand.CMD_STOP_CTRL });
                commandSender.commitCommand(ReliableCommandSender.SendingRequest.newMustSendRequest(cmdBuilder.create(), null));
            }
        }
    }

    @Override
    public void onCameraReverseChange(boolean reverse) {
        videoController.reversedCamera(reverse);
    }

    @Override
    public void onDirectionPanelChange(float[] xy) {
        // Maps a panel axis in -1..1 onto 0..255 around the centre 128, with pitch inverted.
        // Example: x = 0.5 gives roll 192, and y = 1 gives pitch 0. x = 1 would give 256, hence
        // the cap at 255.
        final int roll = (int)(128.0f + 128.0f * xy[0]);
        final int pitch = (int)(128.0f - 128.0f * xy[1]);
        planeStatus.setRoll(roll > 255 ? 255 : roll);
        planeStatus.setPitch(pitch > 255 ? 255 : pitch);
        Log.e("roll", roll + "");
        Log.e("pitch", pitch + "");
    }

    @Override
    public void onThrottlePanelChange(float[] xy) {
        // Same mapping without inversion: y = -1 gives throttle 0, and y = 1 gives 256, which is
        // capped to 255.
        final int yaw = (int)(128.0f + 128.0f * xy[0]);
        final int throttle =(int)(128.0f + 128.0f * xy[1]);
        planeStatus.setYaw(yaw > 255 ? 255 : yaw);
        planeStatus.setThrottle(throttle > 255 ? 255 : throttle);
        Log.e("yaw", yaw + "");
        Log.e("throttle", throttle + "");
    }

    @Override
    public void onYawTrimChange(int value) {
        Log.e("yaw trim change", value + "");
        planeStatus.setYawTrim(value);
    }

    @Override
    public void onRollTrimChange(int value) {
        Log.e("roll trim change", value + "");
        planeStatus.setRollTrim(value);
    }

    @Override
    public void onPitchTrimChange(int value) {
        Log.e("pitch trim change", value + "");
        planeStatus.setPitchTrim(value);
    }

    @Override
    public void onSpeedChange(int value) {
        Log.e("speed change", value + "");
        planeStatus.setSpeed(value);
    }

    @Override
    public void onHeadlessModeChange(int value) {
        Log.e("headless mode change", value + "");
        planeStatus.setHeadless(value);
    }

    @Override
    public void onLightCtrlChange(int value) {
        Log.e("light ctrl change", value + "");
        planeStatus.setLightON(value);
    }

    @Override
    public void onAltHoldModeChange(int value) {
        Log.e("althold mode change", value + "");
        planeStatus.setAltHold(value);
    }

    @Override
    public void onAction(int action) {
        Log.e("action", action + "");
        // Each action maps to one PlaneStatus call. Most toggle a flag that the next frame
        // carries, FLIP_ONCE sets a one-shot flag, and unknown codes are ignored.
        switch (action) {
            case PlaneStatus.FLIP:
                planeStatus.flipOneKeyFlip();
                break;
            case PlaneStatus.RETURN:
                planeStatus.flipOneKeyReturn();
                break;
            case PlaneStatus.PRE_TURN:
                planeStatus.flipOneKeyPreTurn();
                break;
            case PlaneStatus.TAKEOFF:
                planeStatus.flipOneKeyTakeOff();
                break;
            case PlaneStatus.LAND:
                planeStatus.flipOneKeyLand();
                break;
            case PlaneStatus.STOP:
                planeStatus.flipOneKeyStop();
                break;
            case PlaneStatus.ADJUST_GYROSCOPE:
                planeStatus.flipOneKeyAdjust();
                break;
            case PlaneStatus.FLIP_ONCE:
                planeStatus.flipOnce();
                break;
            case PlaneStatus.SELF_ROTATE:
                planeStatus.selfRotate();
                break;
        }
    }

    @Override
    public boolean onTakePhoto() {
        Log.e("action", "take photo");
        return videoController.takePhoto();
    }

    @Override
    public boolean onTakeVideo() {
        Log.e("action", "take video");
        return videoController.takeVideo();
    }

    /**
     * Paced sender thread. While not paused, it builds a plane-type command from PlaneStatus and
     * submits it straight to the send socket, bypassing the reliable sender. It then sleeps 20 ms,
     * giving about 50 frames per second.
     */
    class ControlTask extends Thread {
        volatile boolean running;
        volatile boolean pause;

        @Override
        public void run() {
            running = true;
            // Starts paused, so nothing is sent until restart() wakes it.
            pause = true;
            while (running) {
                try {
                    if (pause) {
                        synchronized (this) {
                            // Checked again under the lock, so a restart() just before is not missed.
                            if (pause) wait();
                        }
                        // stop() kills the thread and then wakes it, so this check ends the loop
                        // without sending one more frame.
                        if (!running)
                            return;
                    }
                    // Frames are only built after the handshake; until then the loop just sleeps.
                    if (planeReady) {
                        CtrlCommand.Builder cmdBuilder = new CtrlCommand.Builder();
                        cmdBuilder.setType(CtrlCommand.CMD_TYPE_PLANE);
                        cmdBuilder.setPayload(planeStatus.getBytes());
                        udpSendSocket.submitCmd(cmdBuilder.create());
                    }
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the pause flag and wakes a waiting run loop. Holding the monitor is required for
         * notify and pairs with the re-check inside run.
         */
        void restart() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        /**
         * Takes effect at the top of the next loop pass, so one more frame may still go out.
         */
        void pause() {
            synchronized (this) {
                pause = true;
            }
        }

        /**
         * Only ends the loop when run reaches its check, so a paused thread also needs restart()
         * to wake it.
         */
        void kill() {
            running = false;
        }
    }
}

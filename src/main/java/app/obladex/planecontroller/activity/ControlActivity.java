/*
 * Runs the flight-control screen and ties a PlaneController and a screen wake lock to the activity
 * lifecycle. The layout is left- or right-handed, as GlobalSettings says. init builds the wake
 * lock, the FPV info dialog and the controller in onCreate. onResume takes the lock and resumes
 * the controller. onPause releases the lock, pauses the controller and, when auto-save is on,
 * saves the flight arguments. onDestroy stops the controller. The handshake is posted to the root
 * view, so it runs after onCreate has returned. The back key is swallowed, so the screen is left
 * through the back_home button.
 */
package app.obladex.planecontroller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.common.GlobalSettings;
import app.obladex.planecontroller.common.PlaneController;

public class ControlActivity extends Activity implements View.OnClickListener {
  private PowerManager powerManager;
  private PowerManager.WakeLock wakeLock;
  
  private AlertDialog fpvInfoDialog;
  
  private PlaneController planeController;
  
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if (GlobalSettings.isRightHandMode()) setContentView(R.layout.control_layout_right);
    else setContentView(R.layout.control_layout);
    
    init();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  
    // The timeout is 10 * 60 * 1000 = 600000 ms, so the screen stays bright for at most ten
    // minutes even if onPause never releases the lock.
    wakeLock.acquire(10 * 60 * 1000L);
    planeController.resume();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    
    // Since the lock is not reference counted, this single release undoes however many acquire
    // calls onResume made.
    wakeLock.release();
    planeController.pause();
  
    if (GlobalSettings.isAutoSave()) GlobalSettings.saveFlightArguments();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    planeController.stop();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // do not respond to the back button
    if (keyCode == KeyEvent.KEYCODE_BACK) return true;
    else return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_home: finish(); break;
      case R.id.album: startActivity(new Intent(this, MediaActivity.class)); break;
    }
  }
  
  private void init() {
    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "controller lock");
    // Without this, each onResume would stack another hold, and one release in onPause would not
    // let the screen dim.
    wakeLock.setReferenceCounted(false);
    
    findViewById(R.id.back_home).setOnClickListener(this);
    findViewById(R.id.album).setOnClickListener(this);
    
    // fpv info dialog
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.fpv_info);
      fpvInfoDialog = builder.create();
    }
    
    // long click to get fpv info
    {
      findViewById(R.id.fpv_info).setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // The dialog opens only once the plane reports ready; before that, a long press does
          // nothing visible.
          if (planeController.isPlaneReady()) {
            fpvInfoDialog.setMessage("固件版本： " + planeController.getFpvVersion());
            fpvInfoDialog.show();
          }
          // Returning true consumes the long press, so no ordinary click fires after it.
          return true;
        }
      });
    }
    
    // The long-click listener reads this field when it fires, not when it is registered, so
    // creating the controller after the listeners is fine.
    planeController = new PlaneController(this);
    
    // Posting queues the handshake on the UI thread instead of running it inside onCreate, so the
    // views are set up before it starts.
    findViewById(R.id.root).post(new Runnable() {
      @Override
      public void run() {
        planeController.handshake();
      }
    });
  }
}

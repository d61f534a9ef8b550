/*
 * Runs the home screen. Three buttons open the control, settings and help screens, and a label
 * shows the app version. At startup it makes sure storage access is granted before calling
 * FileUtil.checkAndCreateFolder. On Android M and later it asks only for the permissions still
 * missing. The folder is then created right away if nothing is missing, or in
 * onRequestPermissionsResult once every asked permission is granted. If any is denied, a toast is
 * shown and the screen closes. Below M the folder is created directly.
 */
package app.obladex.planecontroller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
  
  /**
   * This code is how onRequestPermissionsResult tells the answer to this request apart from
   * others.
   */
  static final int REQUEST_PERMISSION = 1;
  
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.main_layout);
    init();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public void onClick(View v) {
    // One intent is reused, and its target class is chosen by the id of the clicked view.
    Intent intent = new Intent();
    
    switch (v.getId()) {
      case R.id.power: intent.setClass(this, ControlActivity.class); break;
      case R.id.settings: intent.setClass(this, SettingsActivity.class); break;
      case R.id.help: intent.setClass(this, HelpActivity.class); break;
    }
  
    startActivity(intent);
  }
  
  private void init() {
    findViewById(R.id.settings).setOnClickListener(this);
    findViewById(R.id.power).setOnClickListener(this);
    findViewById(R.id.help).setOnClickListener(this);
    ((TextView) findViewById(R.id.tv_version)).setText(String.format("v %s", versionName()));
    
    // Because this runs from onCreate, the permission prompt, if one is needed, appears as soon as
    // the home screen opens.
    requestPermission();
  }
  
  /**
   * Returns the app's versionName. It falls back to an empty string if the lookup fails.
   */
  private String versionName() {
    PackageManager manager = getPackageManager();
    String versionName = "";
    try {
      versionName = manager.getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionName;
  }
  
  private void requestPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<String> requirements = new ArrayList<>();
  
      // storage permission
      String[] storagePermission;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        storagePermission = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
      } else {
        storagePermission = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
      }
      // Only permissions not yet granted are collected; for example, if read is granted but write
      // is not, only write is requested.
      for (String permission : storagePermission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
          requirements.add(permission);
      }
      
      // When nothing is missing, no callback will arrive, so the folder must be created here.
      if (!requirements.isEmpty()) {
        // toArray fills a presized array of the right type, which requestPermissions needs as a
        // String array.
        String[] array = new String[requirements.size()];
        requestPermissions(requirements.toArray(array), REQUEST_PERMISSION);
      } else {
        FileUtil.checkAndCreateFolder();
      }
    } else {
      FileUtil.checkAndCreateFolder();
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for any other request code go to the superclass unchanged.
    if (requestCode == REQUEST_PERMISSION) {
      if (verifyPermissions(grantResults)) FileUtil.checkAndCreateFolder();
      else {
        Toast.makeText(this, "本应用需要读写存储权限，请在设置中打开授权", Toast.LENGTH_SHORT).show();
        // Closing the home screen on denial means the app is never used without storage access.
        finish();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  
  /**
   * Any single denied result gives false; an empty grantResults array has nothing to deny and
   * gives true.
   */
  private boolean verifyPermissions(int[] grantResults) {
    // Check all the permission grant results and return whether it's granted.
    // If any one of the results is PERMISSION_DENIED, return false.
    for (int result : grantResults)
      if (result != PackageManager.PERMISSION_GRANTED) return false;
    
    return true;
  }
}

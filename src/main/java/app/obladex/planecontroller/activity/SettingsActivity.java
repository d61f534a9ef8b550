/*
 * Shows and edits the app-wide preferences held in GlobalSettings: auto-save of trim values,
 * right-hand mode and the control protocol. It also offers a button that zeroes the flight trims
 * and shows the installed version. Each change is written through GlobalSettings at once, so there
 * is no separate save step. The protocol is chosen from a single-choice dialog that is built once
 * in init.
 */
package app.obladex.planecontroller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.obladex.planecontroller.R;
import app.obladex.planecontroller.common.GlobalSettings;

public class SettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private AlertDialog controlProtocolDialog;
    private TextView controlProtocolName;
    private Switch autoSaveSwitch, rightHandModeSwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        init();
    }

    private void init() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.reset_flight_arg).setOnClickListener(this);
        findViewById(R.id.control_protocol_bar).setOnClickListener(this);
        autoSaveSwitch = findViewById(R.id.autosave_switch);
        // Switch states are loaded before the listeners are attached, so these setChecked calls
        // don't fire onCheckedChanged; an auto-save write there would also zero the trims.
        autoSaveSwitch.setChecked(GlobalSettings.isAutoSave());
        rightHandModeSwitch = findViewById(R.id.right_hand_mode_switch);
        rightHandModeSwitch.setChecked(GlobalSettings.isRightHandMode());
        controlProtocolName = findViewById(R.id.protocol);
        controlProtocolName.setText(GlobalSettings.getControlProtocolName());
        autoSaveSwitch.setOnCheckedChangeListener(this);
        rightHandModeSwitch.setOnCheckedChangeListener(this);
        try {
            // If the package lookup fails, the exception is logged and the label keeps its layout
            // text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version_code)).setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder controlProtocolDialogBuilder = new AlertDialog.Builder(this);
        // The rows are ControlProtocolNames and the first checked row is the stored protocol
        // index, so names and protocol values must stay in the same order.
        controlProtocolDialogBuilder.setTitle(getString(R.string.control_protocol_ch))
                .setSingleChoiceItems(GlobalSettings.ControlProtocolNames, GlobalSettings.getControlProtocol(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index and is stored directly as the protocol value; the
                        // label is refreshed and the dialog closes on the first tap, with no
                        // confirm button.
                        GlobalSettings.changeControlProtocol(which);
                        controlProtocolName.setText(GlobalSettings.getControlProtocolName());
                        dialog.dismiss();
                    }
                });
        controlProtocolDialog = controlProtocolDialogBuilder.create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.control_protocol_bar:
                controlProtocolDialog.show();
                break;
            case R.id.reset_flight_arg:
                // Zeroes the yaw, roll and pitch trims, both in memory and in preferences.
                GlobalSettings.resetFlightArguments();
                Toast.makeText(this, getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.autosave_switch:
                // Toggling auto-save either way also zeroes the stored trims inside
                // GlobalSettings.
                GlobalSettings.changeAutoSavePreference(isChecked);
                break;
            case R.id.right_hand_mode_switch:
                GlobalSettings.changeRightHandModePreference(isChecked);
                break;
        }
    }
}

/*
 * Shows the robot device and its connection status, with three buttons that each ask the service
 * to hold a key. Each button uses its own duration from QualityPrefHelper. Pressing any button
 * disables all three until a key-up message (what 2) re-enables them. Connection-state messages
 * (what 1) repaint both rows, and the buttons are enabled only in state 773. Tapping the device
 * row disconnects and opens the scanner, and the base class connects the chosen device.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.support.view.SettingsItem;

import listener.NoDoubleClickListener;
import app.brinelin.ui.BackClickListener;
import app.util2.LogUtil;

public class KeyAssistantActivity extends BaseRobotActivity {
    /**
     * Tapping it starts a new scan; its subtitle shows the device name on state updates and the
     * address on resume.
     */
    public SettingsItem deviceItem;
    /**
     * Text and colour are set per connection state in updateConnectionState.
     */
    public SettingsItem statusItem;
    /**
     * The three key buttons are always enabled or disabled together.
     */
    public Button powerOnButton;
    public Button pairButton;
    public Button powerOffButton;

    @Override
    public void handleMessageImpl(Message msg) {
        super.handleMessageImpl(msg);
        switch (msg.what) {
            // With no binder the service is not bound, so the buttons are disabled and the status
            // says so.
            case 1: {
                if (getRobotBinder() != null) {
                    updateConnectionState(getRobotBinder().getDevice(), getRobotBinder().getConnectState());
                } else {
                    statusItem.setSubTitle("Service not bonded");
                    powerOnButton.setEnabled(false);
                    pairButton.setEnabled(false);
                    powerOffButton.setEnabled(false);
                }
            }
            break;
            // Key-up from the service ends the lock set by clickPowerOn, clickPair or powerOff.
            case 2:
                powerOnButton.setEnabled(true);
                pairButton.setEnabled(true);
                powerOffButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ZLogger.v(true, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_robot);

        // findViewById
        Toolbar actionarBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        actionarBar.setTitle(R.string.rtk_dfu_quality_title_key_assistant);
        setSupportActionBar(actionarBar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        actionarBar.setNavigationOnClickListener(new BackClickListener(this));

        deviceItem = (SettingsItem) findViewById(R.id.view_device);
        statusItem = (SettingsItem) findViewById(R.id.view_status);

        powerOnButton = (Button) findViewById(R.id.btn_power_on);
        pairButton = (Button) findViewById(R.id.btn_pair);
        powerOffButton = (Button) findViewById(R.id.btn_power_off);

        deviceItem.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                selectTargetDevice();
            }
        });

        powerOnButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                clickPowerOn();
            }
        });

        pairButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                clickPair();
            }
        });

        powerOffButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                powerOff();
            }
        });

        // isBLESupported may already have called finish, and then nothing more is set up;
        // initialize runs now only if Bluetooth is on, otherwise after the enable result.
        isBLESupported();
        if (isFinishing()) {
            return;
        }
        if (!isBLEEnabled()) {
            redirect2EnableBT();
        } else {
            initialize();
        }
    }

    @Override
    public boolean isBackpressInterrupted() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Shows the address, while updateConnectionState shows the name; a null device clears
            // the subtitle. Exceptions are logged, not thrown.
            deviceItem.setSubTitle(mSelectedDevice != null ? mSelectedDevice.getAddress() : null);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Nothing happens without a bound binder. The buttons stay disabled until the key-up message
     * arrives. The stored time is multiplied by 1000, so a stored 3 is sent as 3000.
     */
    public void clickPowerOn() {
        if (getRobotBinder() != null) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
            getRobotBinder().pressKey(QualityPrefHelper.Companion.getInstance().getKeyAssistantPowerOnTime() * 1000);
        }
    }

    /**
     * Same pattern with the pairing time; a stored 5 is sent as 5000.
     */
    public void clickPair() {
        if (getRobotBinder() != null) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
            getRobotBinder().pressKey(QualityPrefHelper.Companion.getInstance().getKeyAssistantPairTime() * 1000);
        }
    }

    /**
     * Same pattern with the power-off time.
     */
    public void powerOff() {
        if (getRobotBinder() != null) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
            getRobotBinder().pressKey(QualityPrefHelper.Companion.getInstance().getKeyAssistantPowerOffTime() * 1000);
        }
    }

    /**
     * super records the device and cancels the progress bar first; without a binder nothing is
     * shown. Only 256, 257 and 773 change the buttons. States 512, 769 to 772 and 774 keep the
     * buttons' current setting, and unknown values change only the device subtitle.
     */
    @Override
    public void updateConnectionState(BluetoothDevice device, int state) {
        super.updateConnectionState(device, state);
        if (getRobotBinder() == null) {
            ZLogger.w("please init robotService first.");
            return;
        }

        deviceItem.setSubTitle(device != null ? device.getName() : getResources().getString(R.string.rtk_dfu_connection_state_no_device));

        // 256 shows no device and 257 shows disconnected; both are grey and both disable the
        // buttons.
        if (256 == state) {
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);

            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_no_device));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));

        } else if (512 == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
        } else if (257 == state) {
            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnected));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            powerOnButton.setEnabled(false);
            pairButton.setEnabled(false);
            powerOffButton.setEnabled(false);
        } else if (769 == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_set_perfered_phy));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
        } else if (770 == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_request_mtu));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
        } else if (771 == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_discovering_services));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
        } else if (772 == state) {
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_enable_cccd));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_orange_500));
        } else if (773 == state) {
            // 773 is the only state that enables the buttons, with green text on both rows.
            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_connected));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
            powerOnButton.setEnabled(true);
            pairButton.setEnabled(true);
            powerOffButton.setEnabled(true);
        } else if (774 == state) {
            // 774 shows red not-supported text.
            deviceItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            statusItem.setSubTitle(getString(R.string.rtk_dfu_connection_state_not_supported));
            statusItem.setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
        }
    }

    public void redirect2Settings() {
    }
}

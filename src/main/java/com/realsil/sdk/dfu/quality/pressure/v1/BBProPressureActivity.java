/*
 * Adds a key assistant, reached through RobotService, to the Bluetooth pressure test so that the
 * device's key can be long-pressed for pair mode or power off. onCreate initializes BeeProManager,
 * starts RobotService in the foreground and binds to it. The connection callbacks keep robotBinder
 * and register robotListener, whose events are posted as messages through sendProcessStateMessage.
 * checkKeyAssistantState reads the assistant's connection bits and chooses a key press, a
 * disconnect or a test error. waitForEvbCorrection posts delayed work that onDestroy cancels along
 * with the binding.
 */
package com.realsil.sdk.dfu.quality.pressure.v1;

import app.pressure.test.AutoTestStarter;
import app.pressure.test.ConnectToggleRunnable;
import app.util2.LogUtil;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BeeProParams;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.keyassistant.KeyAssistantActivity;
import com.realsil.sdk.dfu.quality.keyassistant.RobotService;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;

import java.util.Locale;

/**
 * T is the DFU adapter type of the concrete activity, which also supplies getBeeProManager and
 * onEvbCorrectionTimeout.
 */
public abstract class BBProPressureActivity<T extends BluetoothDfuAdapter>  extends BaseBluetoothPressureActivity<T> {

    /**
     * messageHandler has no own case for 9, 10 or 16, so these codes reach handleMessageImpl; new
     * codes must avoid 2 through 6, which that switch consumes.
     */
    public final static int MSG_TRIGGLE_CONNECT_BLE = 10;    // try to connect ble again(for pressure test)
    public final static int MSG_BREDR_CONNECTION_STATE_CHANGED = 9;
    public final static int MSG_REFRESH = 16;

    @Keep
    public BeeProManager mBeeProManager;

    public RobotService.RobotBinder robotBinder;

    public ServiceConnection robotServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ZLogger.v("onServiceConnected: " + componentName);
            // The cast assumes the service hands back its RobotBinder; after the listener is
            // added, a connection update is posted so the new state is shown.
            robotBinder = (RobotService.RobotBinder) iBinder;
            if (robotBinder != null) {
                robotBinder.addRobotListener(robotListener);
                sendProcessStateMessage(MSG_ROBOT_CONNECTION_UPDATE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ZLogger.v("onServiceDisconnected: " + componentName);
            if (robotBinder != null) {
                robotBinder.removeGattVoiceListener(robotListener);
                sendProcessStateMessage(MSG_ROBOT_CONNECTION_UPDATE);
            }
        }
    };

    /**
     * Key-up events go to onAssiatantKeyUp, which is empty here. State changes become
     * MSG_ROBOT_CONNECTION_UPDATE, which messageHandler passes to handleMessageImpl.
     */
    public RobotService.OnRobotListener robotListener = new RobotService.OnRobotListener() {

        @Override
        public void onKeyUp() {
            onAssiatantKeyUp();
        }

        @Override
        public void onConnectionStateChanged() {
            sendProcessStateMessage(MSG_ROBOT_CONNECTION_UPDATE);
        }
    };

    public int pendingState = 0;

    /**
     * These no-argument handlers bind to the looper of the thread constructing the activity, so
     * their runnables run on that thread.
     */
    public Handler keyAssistantHandler = new Handler();

    public Runnable evbCorrectionTask = new Runnable() {
        @Override
        public void run() {
            onEvbCorrectionTimeout();
        }
    };

    public Handler evbHandler = new Handler();
    /**
     * ConnectToggleRunnable and AutoTestStarter both receive this activity; evbCorrectionRunnable
     * is what waitForEvbCorrection posts, and onDestroy removes it from evbHandler.
     */
    public Runnable evbCorrectionRunnable = new ConnectToggleRunnable(this);

    public Handler scheduleHandler = new Handler();
    public Runnable scheduleRunnable = new AutoTestStarter(this);

    /**
     * Even values make checkKeyAssistantState request pair mode and odd values power off; for
     * example, 0 gives pair mode and 1 gives power off.
     */
    public int assistantFlag = 0;

    /**
     * Reconnect attempts of the classic link in the current round.
     */
    public int mReconTimes = 0;

    public abstract BeeProManager getBeeProManager();

    public abstract void onEvbCorrectionTimeout();

    /**
     * One more attempt to reconnect the classic link of the device under test; the subclass
     * counts the attempts and fails the round after too many.
     */
    public void reconnectDevice() {
        onEvbCorrectionTimeout();
    }

    /**
     * Starts the next OTA round directly, without reconnecting first.
     */
    public void startOtaTest() {
        sendProcessStateMessage(MSG_TRIGGLE_START_OTA);
    }

    /**
     * Long-presses the key assistant's key to put the device into pair mode.
     *
     * @return whether the key press was sent
     */
    public boolean enableEvb2PairMode() {
        if (robotBinder != null) {
            // The stored pair time is multiplied by 1000 before pressKey, so 3 becomes 3000;
            // without a binder nothing is pressed and false is returned.
            int pairTime = QualityPrefHelper.Companion.getInstance().getKeyAssistantPairTime();
            ZLogger.i("long press " + pairTime + " ms to enter pair mode");
            return robotBinder.pressKey(pairTime * 1000);
        }
        return false;
    }

    public void waitForEvbCorrection() {
        // Reports STATE_OTA_WAIT_CORRECT_EVB_STATE first, then checks the device again after 20 seconds.
        notifyProcessStateChanged(STATE_OTA_WAIT_CORRECT_EVB_STATE);
        ZLogger.v("wait to correct evb state for: 20000");
        // onDestroy removes this pending post.
        evbHandler.postDelayed(evbCorrectionRunnable, 20000L);
    }

    public boolean isKeyAssistantPrepared() {
        // Each check ANDs the connection state with a mask and requires every bit of that mask.
        // For example, 0x300 passes only the 0x300 mask, while 0x305 passes all three; with no
        // binder all three return false.
        return robotBinder != null && (robotBinder.getConnectState() & 0x305) == 0x305;
    }

    public boolean isKeyAssistantDisconnected() {
        return robotBinder != null && (robotBinder.getConnectState() & 0x101) == 0x101;
    }

    public boolean isKeyAssistantConnected() {
        return robotBinder != null && (robotBinder.getConnectState() & 0x300) == 0x300;
    }

    public void longClick() {
        if (robotBinder != null) {
            // Sends a one-byte payload through sendData and does nothing without a binder.
            robotBinder.sendData(new byte[]{1});
        }
    }

    public boolean disconectKeyAssistant() {
        if (robotBinder != null) {
            robotBinder.disconnect();
            return true;
        }
        return false;
    }

    public int getKeyAssistantConnectionState() {
        if (robotBinder != null) {
            return robotBinder.getConnectState();
        }
        // 0x100 is the fallback when unbound, which checkKeyAssistantState reports as disconnected
        // with result code 3.
        return 0x100;
    }

    public void openKeyAssistant() {
        Intent intent = new Intent(this, KeyAssistantActivity.class);
        startActivity(intent);
    }

    /**
     * Presses the key assistant's key according to its connection state, switching to pair mode
     * or powering off depending on the assistant flag, or reports why the key cannot be pressed.
     */
    public void checkKeyAssistantState() {
        // With no binder the state is 0x100: the first two tests fail and the third reports a
        // disconnect. A state such as 0x205 lacks 0x100 and falls to the not-ready error, and a
        // state with none of 0x100, 0x200 or 0x400 reports nothing.
        int state = getKeyAssistantConnectionState();
        ZLogger.v(String.format(Locale.US, "key assistent' state =0x%04X, assistantFlag=%d", state, assistantFlag));
        // With both 0x100 and 0x200 set, exactly 0x305 presses the key, larger values disconnect
        // the assistant, and smaller ones such as 0x301 are reported as not ready.
        if ((state & (0x100 | 0x200)) == (0x100 | 0x200)) {
            if (state == 0x305) {
                if (assistantFlag % 2 == 0) {
                    // A failed press becomes a test error with result code 2.
                    if (!enableEvb2PairMode()) {
                        notifyTestError(
                                2, new TestResult(2,
                                        "press key failed"));
                    }
                } else {
                    if (!resetEvb()) {
                        notifyTestError(
                                2, new TestResult(2,
                                        "press key failed"));
                    }
                }
            } else if (state > 0x305) {
                disconectKeyAssistant();
            } else {
                notifyTestError(
                        2, new TestResult(2,
                                "key assistant not ready"));
            }
        } else if ((state & 0x400) == 0x400 || (state & 0x200) == 0x200) {
            // key assistant not ready
            notifyTestError(
                    2, new TestResult(2,
                            "key assistant not ready"));
        } else if ((state & 0x100) == 0x100 || (state & 0x101) == (0x100 | 0x001)) {
            // disconnected
            notifyTestError(
                    2, new TestResult(3,
                            "key assistant disconnected"));
        }
    }

    public void onAssiatantKeyUp() {
    }

    public boolean reconnectKeyAssistant() {
        if (robotBinder != null) {
            return robotBinder.reconnectDevice();
        }
        ZLogger.w("mRobotBinder == null");
        return false;
    }

    /**
     * Long-presses the key assistant's key to power off the device.
     *
     * @return whether the key press was sent
     */
    public boolean resetEvb() {
        if (robotBinder != null) {
            // Uses the same scaling as the pair time: the stored power-off time times 1000 goes to
            // pressKey.
            int powerOffTime = QualityPrefHelper.Companion.getInstance().getKeyAssistantPowerOffTime();
            ZLogger.i("long press " + powerOffTime + " ms to enter power off mode");
            return robotBinder.pressKey(powerOffTime * 1000);
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //=============================BBPro initialize start=============================
        BeeProParams.Builder builder = new BeeProParams.Builder();
        //build the default BeeProParams
        builder.autoConnectOnStart(false)
                .listenHfp(true)
                .functionModuleEnabled(false)
                .otaModuleEnabled(true)
                .eqModuleEnabled(false)
                .ttsModuleEnabled(false);

        // Only the OTA module and HFP listening are enabled, and no connection is made
        // automatically on start.
        BeeProManager.getInstance(this).initialize(builder.build());
        //=============================BBPro initialize end=============================

        Intent serviceIntent = new Intent(getApplicationContext(), RobotService.class);
        // Starting the service before binding keeps it running after unbindService in onDestroy,
        // since a started service outlives its bindings; BIND_AUTO_CREATE still creates it if
        // needed.
        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);

        Intent bindIntent = new Intent(this, RobotService.class);
        bindService(bindIntent, robotServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first and already clears messageHandler and aborts and closes
        // mDfuAdapter.
        super.onDestroy();

        if (robotBinder != null) {
            robotBinder.removeGattVoiceListener(robotListener);
        }

        try {
            // unbindService throws when the connection was never registered; the exception is
            // logged so the handler cleanup below still runs.
            unbindService(robotServiceConnection);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        if (keyAssistantHandler != null) {
            // Removes pending posts of evbCorrectionTask from keyAssistantHandler and of the
            // waitForEvbCorrection task from evbHandler.
            keyAssistantHandler.removeCallbacks(evbCorrectionTask);
        }
        if (evbHandler != null) {
            evbHandler.removeCallbacks(evbCorrectionRunnable);
        }
        if (mDfuAdapter != null) {
            mDfuAdapter.abort();
            mDfuAdapter.close();
        }
    }
}

/*
 * Adds a key-press robot, reached through a bound RobotService, to the OTA loop so the device can
 * be put in pair mode or powered off between rounds. The constructor binds the service; once it
 * connects, robotListener passes connection changes to checkAssistantState and key releases to
 * onAssiatantKeyUp, which subclasses override. Both state handlers read the robot's bit-coded
 * connection state, press the key for pair mode or power off depending on the parity of
 * mAssistantFlag, and report unusable states as TestResults so the base loop stops or retries.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.keyassistant.RobotService;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;

import java.util.Locale;

import app.util2.LogUtil;

public abstract class RobotPressureManager extends PressureManager {
    //key assistant
    public RobotService.RobotBinder mRobotBinder;
    /**
     * Even values choose the pair-mode press and odd values the power-off press; this class only
     * reads it, and subclasses set it.
     */
    public int mAssistantFlag = 0;//parity: 0 or 1
    public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ZLogger.v("onServiceConnected: " + className);
            // The listener is attached only after the binder arrives, then the current robot state
            // is checked at once so a robot that is already connected gets acted on.
            mRobotBinder = (RobotService.RobotBinder) service;
            if (mRobotBinder != null) {
                mRobotBinder.addRobotListener(robotListener);
                checkAssistantState(RobotPressureManager.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ZLogger.v("onServiceDisconnected: " + className);
            if (mRobotBinder != null) {
                mRobotBinder.removeGattVoiceListener(robotListener);
                mRobotBinder = null;
                checkAssistantState(RobotPressureManager.this);
            }
        }
    };

    public RobotService.OnRobotListener robotListener = new RobotService.OnRobotListener() {

        @Override
        public void onConnectionStateChanged() {
            checkAssistantState(RobotPressureManager.this);
        }

        @Override
        public void onKeyUp() {
            onAssiatantKeyUp();
        }
    };

    public RobotPressureManager(Context context) {
        super(context);

        Intent robotIntent = new Intent(mContext, RobotService.class);
        mContext.bindService(robotIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void onAssiatantKeyUp(){
        //to be override
    }

    /**
     * The callback always hears the new state, even during a round, but the key actions that
     * follow are skipped while isOtaProcessing is true. Example: with no binder the state is
     * 0x0100, which passes none of the earlier tests and reports a type 3 disconnected result.
     */
    public static void checkAssistantState(RobotPressureManager manager) {
        int assistantState = manager.getKeyAssistantConnectionState();
        ZLogger.d(String.format("[Assistant] > 0x%04X", assistantState));
        //notifier
        if (manager.mCallback != null)
            manager.mCallback.onAssistantStateChanged(assistantState);

        if (manager.isOtaProcessing()) {
            ZLogger.w(String.format("ignore when pressure mState=0x%04X", manager.mState));
            return;
        }

        if (assistantState == 0x0305) {
            if (manager.mAssistantFlag % 2 == 0) {
                if (!manager.enableEvb2PairMode()) {
                    manager.handleTestResult(new TestResult(2, "press key failed"));
                }
            } else {
                if (!manager.resetEvb()) {
                    manager.handleTestResult(new TestResult(2, "press key failed"));
                }
            }
        } else if ((assistantState & 0x0400) == 0x0400) {
            manager.handleTestResult(new TestResult(2, "key assistant not ready"));
        } else if ((assistantState & 0x0200) == 0x0200) {
            manager.handleTestResult(new TestResult(2, "key assistant not ready"));
        } else if ((assistantState & 0x0100) == 0x0100
                || (assistantState & 0x0101) == 0x0101) {
            manager.handleTestResult(new TestResult(3,
                    manager.mContext.getString(R.string.rtk_toast_pressure_key_assistant_disconnected)));
        }
    }

    /**
     * Unlike checkAssistantState, it first groups every state with bits 0x0300 set. Example:
     * 0x0305 presses the key, 0x0306 (above 0x0305) disconnects the robot, and 0x0300 reports not
     * ready as type 2.
     */
    public void handleAssistantState() {
        int assistantState = getKeyAssistantConnectionState();
        ZLogger.v(String.format(Locale.US, "key assistent' state =0x%04X, assistantFlag=%d", assistantState, mAssistantFlag));
        if ((assistantState & 0x0300) == 0x0300) {
            if (assistantState == 0x0305) {
                if (mAssistantFlag % 2 == 0) {
                    if (!enableEvb2PairMode()) {
                        handleTestResult(new TestResult(2, "press key failed"));
                    }
                } else {
                    if (!resetEvb()) {
                        handleTestResult(new TestResult(2, "press key failed"));
                    }
                }
            } else {
                if (assistantState > 0x0305) {//reset key assistant
                    //use ble-disconnected flow to reset key assistant
                    disconectKeyAssistant();
                } else {
                    handleTestResult(new TestResult(2, "key assistant not ready"));
                }
            }
        } else if ((assistantState & 0x0400) == 0x0400) {
            handleTestResult(new TestResult(2, "key assistant not ready"));
        } else if ((assistantState & 0x0200) == 0x0200) {
            handleTestResult(new TestResult(2, "key assistant not ready"));
        } else if ((assistantState & 0x0100) == 0x0100
                || (assistantState & 0x0101) == 0x0101) {
            handleTestResult(new TestResult(3, "key assistant disconnected"));
        }
    }

    /**
     * Returns false only when no binder is bound.
     */
    public boolean disconectKeyAssistant() {
        if (mRobotBinder != null) {
            mRobotBinder.disconnect();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The preference value is multiplied by 1000 before being passed to pressKey, so a setting of
     * 3 becomes 3000.
     */
    public boolean enableEvb2PairMode() {
        if (mRobotBinder != null) {
            int time = QualityPrefHelper.Companion.getInstance().getKeyAssistantPairTime();
            ZLogger.i("long press " + time + " ms to enter pair mode");
            return mRobotBinder.pressKey(time * 1000);
        } else {
            return false;
        }
    }

    /**
     * Defaults to 0x0100 when no binder is bound, so callers fall into the disconnected branch.
     */
    public int getKeyAssistantConnectionState() {
        int state = 0x0100;
        if (mRobotBinder != null) {
            state = mRobotBinder.getConnectState();
        }
        return state;
    }

    public boolean isKeyAssistantConnected() {
        return mRobotBinder != null &&
                (mRobotBinder.getConnectState() & 0x0300)
                        == 0x0300;
    }

    public boolean isKeyAssistantDisconnected() {
        return mRobotBinder != null &&
                (mRobotBinder.getConnectState() & 0x0101)
                        == 0x0101;
    }

    /**
     * Example: 0x0307 & 0x0305 gives 0x0305, so any state carrying those bits counts as prepared,
     * not just 0x0305 itself.
     */
    public boolean isKeyAssistantPrepared() {
        return mRobotBinder != null &&
                (mRobotBinder.getConnectState() & 0x0305)
                        == 0x0305;
    }

    public void longClick() {
        if (mRobotBinder != null) {
            byte[] bytes = new byte[]{0x01};
            mRobotBinder.sendData(bytes);
        }
    }

    public boolean reconnectKeyAssistant() {
        if (mRobotBinder != null) {
            return mRobotBinder.reconnectDevice();
        } else {
            ZLogger.w("mRobotBinder == null");
            return false;
        }
    }

    /**
     * Same as enableEvb2PairMode but uses the power-off time preference, also multiplied by 1000.
     */
    public boolean resetEvb() {

        if (mRobotBinder != null) {
            int time = QualityPrefHelper.Companion.getInstance().getKeyAssistantPowerOffTime();
            ZLogger.i("long press " + time + " ms to enter power off mode");
            return mRobotBinder.pressKey(time * 1000);
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // The base shutdown runs first, then the listener is removed and the service unbound;
        // unbindService throws if the connection is no longer bound, so that exception is only
        // logged.
        super.onDestroy();

        if (mRobotBinder != null) {
            mRobotBinder.removeGattVoiceListener(robotListener);
        }
        try {
            mContext.unbindService(mConnection);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }
}

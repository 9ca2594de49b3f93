/*
 * Runs one update per start request. onStartCommand goes foreground, checks the action and the
 * DfuConfig extra, keeps the config, creates and initialises the adapter on its first valid start,
 * and connects. dfuCallback then starts the procedure on the first ready state, relays progress as
 * broadcasts and stops the service when the update fails, completes or cannot begin. onDestroy
 * detaches the callback before dropping the link.
 */
package com.realsil.ota.function;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.realsil.ota.R;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.utils.ConnectParams;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;

/**
 * Background update: started by RtkOtaReceiver with the DfuConfig extra, it connects the device
 * through the GATT adapter, runs the update once the device is ready and broadcasts the progress
 * state, the progress and the errors that BackgroundDfuActivity shows. Everything it needs comes in
 * the DfuConfig, so it does not rely on the app's settings singletons.
 */
public final class RtkUpdateService extends Service {
    /**
     * Created on the first valid start and reused by later starts, so the callback is registered
     * only once.
     */
    public GattDfuAdapter dfuAdapter;
    public DfuConfig dfuConfig;
    /**
     * Makes only the first 527 start the procedure, and lets link loss stop the service only
     * before that point; it is reset on every start.
     */
    public boolean otaStarted;

    public final DfuAdapter.DfuHelperCallback dfuCallback = new DfuAdapter.DfuHelperCallback() {
        @Override
        public void onStateChanged(int state) {
            super.onStateChanged(state);
            // 527: connected and device info read, the update can start
            if (state == 527 && !otaStarted) {
                otaStarted = true;
                // A false return means no update runs, so the service stops itself rather than
                // waiting.
                if (!dfuAdapter.startOtaProcedure(dfuAdapter.getOtaDeviceInfo(), dfuConfig, null, true)) {
                    ZLogger.w("background ota refused to start");
                    stopSelf();
                }
            } else if ((state == 4097 || state == 4098) && !otaStarted) {
                // the link was lost before the update could start
                stopSelf();
            }
        }

        @Override
        public void onProcessStateChanged(int state, Throughput throughput) {
            super.onProcessStateChanged(state, throughput);
            // Every process state is broadcast, including 258, before the stop below.
            send(new Intent("ACTION_BACKGROUND_OTA_PROGRESS_STATE_CHANGED").putExtra("EXTRA_PROGRESS_STATE", state));
            // 258: update complete
            if (state == 258) {
                stopSelf();
            }
        }

        @Override
        public void onProgressChanged(DfuProgressInfo progressInfo) {
            super.onProgressChanged(progressInfo);
            send(new Intent("ACTION_BACKGROUND_OTA_PROGRESS_CHANGED").putExtra("EXTRA_PROGRESS", progressInfo));
        }

        @Override
        public void onError(int type, int code) {
            super.onError(type, code);
            send(new Intent("ACTION_BACKGROUND_OTA_ERROR").putExtra("EXTRA_ERROR_TYPE", type).putExtra("EXTRA_ERROR_CODE", code));
            // Any error is broadcast first and then ends the service.
            stopSelf();
        }
    };

    public void send(Intent intent) {
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService: it has to go foreground at once
        String channelId = "rtk_background_ota";
        // From Android O a notification needs its channel, so the channel is created before the
        // notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, getString(R.string.text_function_test_background),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Going foreground comes before every early return, so even a rejected start meets the
        // startForegroundService requirement before the service stops.
        startForeground(1, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.text_function_test_background))
                .build());

        // A null intent is handled like a missing config.
        DfuConfig config = intent != null ? (DfuConfig) intent.getParcelableExtra("DFU_CONFIG") : null;
        // Both the action and the config are required; either one missing stops this start.
        if (config == null || !"rtk_ACTION_START_OTA".equals(intent.getAction())) {
            // stopSelf(startId) stops the service only if no later start has arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        dfuConfig = config;
        // Reset so the ready state after this connection starts a new update.
        otaStarted = false;
        if (dfuAdapter == null) {
            dfuAdapter = GattDfuAdapter.getInstance(this);
            dfuAdapter.initialize(dfuCallback);
        }
        ZLogger.v("background ota: " + dfuConfig.getAddress());
        // The device is reached by the config's address and local name; if the connect call fails
        // at once, the service stops for this start.
        if (!dfuAdapter.connectDevice(new ConnectParams.Builder()
                .address(dfuConfig.getAddress())
                .localName(dfuConfig.getLocalName())
                .build())) {
            ZLogger.w("background ota: device not reachable");
            stopSelf(startId);
        }
        // The service is not restarted after the system kills it, so an interrupted update is not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dfuAdapter != null) {
            // The callback is removed before disconnect, so state changes caused by the disconnect
            // no longer reach dfuCallback.
            dfuAdapter.removeDfuHelperCallback(dfuCallback);
            dfuAdapter.disconnect();
        }
        // true also removes the notification.
        stopForeground(true);
    }
}

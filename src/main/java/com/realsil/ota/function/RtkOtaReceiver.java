/*
 * Forwards a start-OTA broadcast to RtkUpdateService. When the action is "rtk_ACTION_START_OTA",
 * the DfuConfig under "DFU_CONFIG" is copied into a new intent with the same action, and the
 * service is started in the foreground. Any other action is only logged.
 */
package com.realsil.ota.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuConfig;

public final class RtkOtaReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    String action = intent.getAction();
    ZLogger.d(true, action);
    // The hash test runs first and equals second, and both must hold; a null action skips the
    // block.
    if (action != null && action.hashCode() == -438008372 && action.equals("rtk_ACTION_START_OTA")) {
      // The config is passed on as received, and it is null when the extra is absent.
      DfuConfig dfuConfig = (DfuConfig) intent.getParcelableExtra("DFU_CONFIG");
      Intent serviceIntent = new Intent(context, RtkUpdateService.class);
      serviceIntent.setAction("rtk_ACTION_START_OTA");
      serviceIntent.putExtra("DFU_CONFIG", dfuConfig);
      ContextCompat.startForegroundService(context, serviceIntent);
    }
  }
}

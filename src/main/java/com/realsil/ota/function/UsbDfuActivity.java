/*
 * Runs a firmware update over USB from one screen. onCreate wires the toolbar, buttons and setting
 * rows to listeners and creates the UsbDfuAdapter through getDfuAdapter, which registers
 * dfuCallback once. The adapter callbacks switch to the UI thread with runOnUiThread, update
 * deviceInfo, binInfo and mode, and post messages to uiHandler, whose handling calls refresh.
 * refresh rebuilds the device row, the file row and the Upload and Stop buttons from usbDevice,
 * deviceInfo, binInfo, fileName and mode; when needed it also loads and checks the image into
 * binInfo. A change to that state shows on screen only after refresh runs. onDestroy aborts and
 * then closes the adapter.
 */
package com.realsil.ota.function;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;
import app.util2.LogUtil;

import com.github.clans.fab.FloatingActionButton;
import com.realsil.ota.R;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.FirmwareLoaderX;
import com.realsil.sdk.dfu.image.LoadParams;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.settings.SettingsHelper;
import com.realsil.sdk.dfu.support.view.ProgressView;
import com.realsil.sdk.dfu.usb.UsbDfuAdapter;
import com.realsil.sdk.dfu.usb.UsbDfuAdapterCallback;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import ota.ViewIds;

import sdk.DfuSdk;

import ota.ui.UsbStartOtaClickListener;
import ota.ui.UsbToggleClickListener;
import ota.ui.UsbWorkModeClickListener;

import unnamed.UsbClickListener;

public final class UsbDfuActivity extends BaseUsbDfuActivity {

  /**
   * Maps view id to view. It is filled lazily by findCachedViewById and stays null until the
   * first lookup.
   */
  public HashMap cachedViews;
  public Toolbar toolbar;

  /**
   * [Handler]
   */
  public final Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Intrinsics.checkNotNullParameter(msg, "msg");
      // Message 1 shows a connect progress bar naming the selected USB device, if there is one,
      // and then refreshes. Message 2 only refreshes. Message 3 drops binInfo first, so refresh
      // reloads and rechecks the image file. Any other value skips all branches and goes straight
      // to the default handler below.
      int what = msg.what;
      if (what != 1) {
        if (what != 2) {
          if (what == 3) {
            UsbDfuActivity.this.binInfo = null;
            UsbDfuActivity.this.refresh();
          }
        } else {
          UsbDfuActivity.this.refresh();
        }
      } else {
        UsbDfuActivity activity = UsbDfuActivity.this;
        if (activity.usbDevice != null) {
          Object[] args = new Object[1];
          Intrinsics.checkNotNullExpressionValue(UsbDfuActivity.this.usbDevice, "mSelectedDevice");
          args[0] = UsbDfuActivity.this.usbDevice.getDeviceName();
          UsbDfuActivity.this.showProgressBar(UsbDfuActivity.this.getString(
              R.string.rtkbt_ota_connect_device, args), 120000);
        }
        UsbDfuActivity.this.refresh();
      }
      super.handleMessage(msg);
    }
  };

  /**
   * [UsbDfuAdapterCallback]
   */
  public final UsbDfuAdapterCallback dfuCallback = new UsbDfuAdapterCallback() {
    /**
     * @FUNC onStateChanged()
     */
    @Override
    public void onStateChanged(int state) {
      super.onStateChanged(state);

      // Formats the state as at least four hex digits; for example, 527 is logged as state=0x020F.
      String msg = String.format("state=0x%04X", Arrays.copyOf(new Object[]{Integer.valueOf(state)}, 1));
      Intrinsics.checkNotNullExpressionValue(msg, "java.lang.String.format(format, *args)");
      ZLogger.v(msg);
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // Only states 258, 527 and 4097 touch the UI, and each of them cancels the progress bar.
          // 527 stores the adapter's OTA device info, and 4097 clears it unless an OTA is running.
          // Both then post message 3, so the image is rechecked against the new device state.
          if (state == 258) {
            UsbDfuActivity.this.cancelProgressBar();
          } else if (state == 527) {
            UsbDfuActivity.this.cancelProgressBar();
            UsbDfuActivity.this.deviceInfo = UsbDfuActivity.this.getDfuAdapter().getOtaDeviceInfo();
            UsbDfuActivity activity = UsbDfuActivity.this;
            activity.postMessage(activity.uiHandler, 3);
          } else if (state == 4097) {
            UsbDfuActivity.this.cancelProgressBar();
            if (!UsbDfuActivity.this.isOtaProcessing()) {
              UsbDfuActivity.this.deviceInfo = null;
              UsbDfuActivity activity = UsbDfuActivity.this;
              activity.postMessage(activity.uiHandler, 3);
            }
          }
        }
      });
    }

    /**
     * @FUNC onError()
     */
    @Override
    public void onError(final int type, final int code) {
      // Error type 0 becomes a toast; any other type goes to the message view. Any exception here
      // is logged rather than thrown on the UI thread.
      UsbDfuActivity.this.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          try {
            UsbDfuActivity.this.cancelProgressBar();
            String error = DfuHelperImpl.parseError(UsbDfuActivity.this.getApplicationContext(),
                type, code);
            if (type == 0) {
              UsbDfuActivity.this.showShortToast(error);
            } else {
              ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView)).
                  setMessage(error);
            }
            // deviceInfo is cleared only while an OTA is in progress; an error outside an OTA
            // keeps it.
            if (UsbDfuActivity.this.isOtaProcessing()) {
              UsbDfuActivity.this.deviceInfo = null;
            }
            // Runs after every handled error, whatever the type, once the message has been shown.
            UsbDfuActivity.this.notifyProcessStateChanged(2048);
          } catch (Exception e) {
            LogUtil.logException(e);
          }
        }
      });
    }

    /**
     * @FUNC onProgressChanged()
     * @change 显示传输进度
     */
    @Override
    public void onProgressChanged(final DfuProgressInfo dfuProgressInfo) {
      Intrinsics.checkNotNullParameter(dfuProgressInfo, "dfuProgressInfo");
      super.onProgressChanged(dfuProgressInfo);
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // mode holds the last state from onProcessStateChanged, and file progress is drawn only
          // while it is 526. The file number is capped at the file count, so current index 2 of 2
          // files gives min(3, 2) and shows 2 of 2 instead of 3 of 2.
          int mode = UsbDfuActivity.this.mode;
          if (mode == 526) {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView))
                .setProgress(dfuProgressInfo);
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView)).
                setMessage(getString(R.string.rtk_dfu_state_ota_send_file,
                Integer.valueOf(Math.min(dfuProgressInfo.getCurrentFileIndex() + 1,
                    dfuProgressInfo.getMaxFileCount())),
                    Integer.valueOf(dfuProgressInfo.getMaxFileCount())));
          } else {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView)).
                setProgress(null);
          }
        }
      });
    }

    /**
     * @FUNC onProcessStateChanged()
     */
    @Override
    public void onProcessStateChanged(final int state, Throughput throughput) {
      super.onProcessStateChanged(state, throughput);
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // Stores the state in mode, which both progress callbacks and refresh read later. Every
          // state sets the message text from the resource that DfuHelperImpl picks for it.
          UsbDfuActivity.this.cancelProgressBar();
          UsbDfuActivity activity = UsbDfuActivity.this;
          int mode = state;
          activity.mode = mode;
          String message = activity.getString(
              DfuHelperImpl.getProgressStateResId(mode));
          Intrinsics.checkNotNullExpressionValue(message, "getString(DfuHelperImpl.\u2026rogressStateResId(state))");
          // State 258 also clears deviceInfo and binInfo and reports 2049. A later refresh
          // therefore keeps Upload disabled until both are set again.
          if (state == 258) {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView))
                .setMessage(message);
            UsbDfuActivity.this.deviceInfo = null;
            UsbDfuActivity.this.binInfo = null;
            UsbDfuActivity.this.notifyProcessStateChanged(2049);
          } else if (state == 523) {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView))
                .setMessage(message);
            Objects.requireNonNull(UsbDfuActivity.this);
          } else if (state == 521) {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView)).
                setMessage(message);
          } else {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView)).
                setMessage(message);
          }
        }
      });
    }

    /**
     * @FUNC onUsbProgressChanged()
     * @change 显示传输进度
     */
    @Override
    public void onUsbProgressChanged(DfuProgressInfo progressInfo) {
      super.onUsbProgressChanged(progressInfo);
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // USB transfer progress is drawn only in mode 521 with non-null info; in every other
          // case the bar is cleared.
          int mode = UsbDfuActivity.this.mode;
          if (mode == 521 && progressInfo != null) {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView)).
                setProgress(progressInfo);
          } else {
            ((ProgressView) UsbDfuActivity.this.findCachedViewById(ViewIds.mMessageView)).
                setProgress(null);
          }
        }
      });
    }

  };

  /**
   * Aborts and closes the DFU adapter
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // The adapter is null only if getDfuAdapter never ran. abort is called before close.
    if (this.dfuAdapter != null) {
      this.dfuAdapter.abort();
      this.dfuAdapter.close();
    }
  }

  public void changeWorkMode(int mode) {
    // The subtitle comes from the OTA work mode stored in the current DfuConfig, turned into a
    // name resource by DfuHelperImpl.
    SettingsItem settingsItem = (SettingsItem) findCachedViewById(ViewIds.mWorkModeView);
    DfuConfig dfuConfig = getDfuConfig();
    Intrinsics.checkNotNullExpressionValue(dfuConfig, "dfuConfig");
    settingsItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(dfuConfig.getOtaWorkMode())));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the lookups below, because findCachedViewById resolves views
    // through findViewById on this content.
    setContentView(R.layout.activity_dfu_function);
    View view = findViewById(R.id.toolbar_actionbar);
    Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.toolbar_actionbar)");
    this.toolbar = (Toolbar) view;
    this.toolbar.setTitle(R.string.text_function_test_usb);
    if (this.toolbar == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
    }
    setSupportActionBar(this.toolbar);
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      ActionBar actionBar = getSupportActionBar();
      Intrinsics.checkNotNull(actionBar);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    Toolbar toolbar = this.toolbar;
    if (toolbar == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
    }
    // One UsbClickListener type serves navigation, Stop, the device row and the settings button,
    // told apart by its first argument, 0 to 3.
    toolbar.setNavigationOnClickListener(new UsbClickListener(0, this));
    // Clears the progress message
    ((ProgressView) findCachedViewById(ViewIds.mMessageView)).setMessage((CharSequence) null);
    ((Button) findCachedViewById(ViewIds.btnUpload)).
        setOnClickListener(new UsbStartOtaClickListener(this));
    ((Button) findCachedViewById(ViewIds.btnStop)).
        setOnClickListener(new UsbClickListener(1, this));
    ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).
        setOnClickListener(new UsbWorkModeClickListener(this));
    ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
        setOnClickListener(new UsbToggleClickListener(this));
    ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).
        setOnClickListener(new UsbClickListener(2, this));
    ((FloatingActionButton) findCachedViewById(ViewIds.fabSettings)).
        setOnClickListener(new UsbClickListener(3, this));
    usbManager = ((UsbManager) getSystemService(USB_SERVICE));
    ZLogger.v("initialize");
    // [DfuHelper invoker]
    getDfuAdapter();
    getDfuAdapter();
  }

  /**
   * Refresh the state of UI
   */
  @Override
  public void refresh() {
    // Redraws the screen from shared state in three steps: the device row, the file row, then the
    // buttons. Any exception, including a failed image load, is logged here, and the views already
    // updated keep their new values.
    try {
      ((ProgressView) findCachedViewById(ViewIds.mMessageView)).
          setThoughputEnabled(SettingsHelper.Companion.getInstance().isDfuThroughputEnabled());
      ProgressView progressView  = (ProgressView) findCachedViewById(ViewIds.mMessageView);
      // DfuSdk.instance must already be set. When it is null, the warning is logged,
      // requireNonNull then throws, and the catch below logs that.
      if (DfuSdk.instance == null) {
        ZLogger.w("not initialized, please call initialize(Context context) first");
      }
      DfuSdk sdk = DfuSdk.instance;
      Objects.requireNonNull(sdk);
      progressView.setProgressType(sdk.getProgressType());
      // With a selected device, its name shows in green and the work mode is filled in once
      // deviceInfo exists; without deviceInfo the name is grey and the work mode is blank. With no
      // device, the row shows the no-device text in grey.
      if (usbDevice != null) {
        SettingsItem settingsItem = (SettingsItem) findCachedViewById(ViewIds.mDeviceView);
        Intrinsics.checkNotNullExpressionValue(usbDevice, "mSelectedDevice");
        settingsItem.setSubTitle(usbDevice.getDeviceName());
        if (deviceInfo != null) {
          ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                  ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
          SettingsItem workModeItem = (SettingsItem) findCachedViewById(ViewIds.mWorkModeView);
          DfuConfig dfuConfig = getDfuConfig();
          Intrinsics.checkNotNullExpressionValue(dfuConfig, "dfuConfig");
          workModeItem.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(dfuConfig.getOtaWorkMode())));
        } else {
          ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                  ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
          ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle((CharSequence) null);
        }
      } else {
        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTitle(getString(R.string.rtk_toast_no_device));
        ((SettingsItem) findCachedViewById(ViewIds.mDeviceView)).setSubTextColor(
                ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
        ((SettingsItem) findCachedViewById(ViewIds.mWorkModeView)).setSubTitle((CharSequence) null);
      }

      // An empty or null fileName drops binInfo. Otherwise the image is loaded only while binInfo
      // is null, so a loaded image is reused until message 3 or state 258 clears it.
      if (TextUtils.isEmpty(fileName)) {
        this.binInfo = null;
        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
            setSubTitle(R.string.text_no_file);
        ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
            setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
      } else {
        ZLogger.d(fileName);
          if (this.binInfo == null) {
          try {
            // Builds the image load parameters from the settings
            LoadParams.Builder builder = (new LoadParams.Builder()).setPrimaryIcType(5).
                    setFilePath(fileName).with(this);
            // Each check flag is read from SettingsHelper at load time, so changed settings apply
            // on the next reload.
            SettingsHelper suffix = SettingsHelper.Companion.getInstance();
            LoadParams.Builder fileSuffix = builder.setFileSuffix(suffix.getFileSuffix());
            SettingsHelper icCheck = SettingsHelper.Companion.getInstance();
            LoadParams.Builder icCheckEnabled = fileSuffix.
                setIcCheckEnabled(icCheck.isDfuChipTypeCheckEnabled());
            SettingsHelper sectionSize = SettingsHelper.Companion.getInstance();
            Objects.requireNonNull(sectionSize);
            LoadParams.Builder sectionSizeCheckEnabled = icCheckEnabled.
            setSectionSizeCheckEnabled(sectionSize.isDfuImageSectionSizeCheckEnabled());
            SettingsHelper versionCheckSettings = SettingsHelper.Companion.getInstance();
            Objects.requireNonNull(versionCheckSettings);
            boolean versionCheck = versionCheckSettings.isDfuVersionCheckEnabled();
            SettingsHelper versionMode = SettingsHelper.Companion.getInstance();
            Objects.requireNonNull(versionMode);
            LoadParams.Builder versionCheckBuilder = sectionSizeCheckEnabled.
                versionCheckEnabled(versionCheck, versionMode.getDfuVersionCheckMode());
            // Loads the image file and parses it into a BinInfo
            this.binInfo = FirmwareLoaderX.loadImageBinInfo(versionCheckBuilder.build());
            if (this.binInfo != null) {
              // 4096 is the only accepted status. Any other status is shown in red as a parsed
              // error, and binInfo is dropped, so Upload stays disabled.
              if (binInfo.status != 4096) {
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                    setSubTitle(DfuHelperImpl.parseBinInfoError(getApplicationContext(), binInfo.status));
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                    setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
                binInfo = null;
              } else if (binInfo.supportBinInputStreams != null &&
                      binInfo.supportBinInputStreams.size() <= 0) {
                // An image whose support list exists but is empty is rejected here. A null list
                // does not match this test and takes the valid branch.
                binInfo = null;
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                    setSubTitle(R.string.rtk_dfu_no_available_upload_file);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                    setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
              } else {
                // Only a fully accepted image writes its path into DfuConfig and shows the parsed
                // file name in green.
                DfuConfig dfuConfig = getDfuConfig();
                Intrinsics.checkNotNullExpressionValue(dfuConfig, "dfuConfig");
                dfuConfig.setFilePath(fileName);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                    setSubTitle(binInfo.fileName);
                ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                    setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
              }
            } else {
              ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                  setSubTitle(fileName);
              ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                  setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_grey_500));
            }
          } catch (DfuException e) {
            // The load threw before binInfo was assigned, so binInfo stays null and the next
            // refresh tries again. The error number is shown in red.
            e.printStackTrace();
            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                setSubTitle(DfuHelperImpl.parseErrorCode(this, e.getErrorNumber()));
            ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
                setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_500));
          }
        } else {
          ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
              setSubTitle(binInfo.fileName);
          ((SettingsItem) findCachedViewById(ViewIds.mFilePathView)).
              setSubTextColor(ContextCompat.getColor(getApplicationContext(), R.color.material_green_500));
        }
      }

      // While an OTA runs, Stop replaces Upload, and Stop is disabled in mode 524. Otherwise
      // Upload is shown and enabled only when deviceInfo and binInfo are both set.
      if (isOtaProcessing()) {
        if (mode == 524) {
          ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(false);
        } else {
          ((Button) findCachedViewById(ViewIds.btnStop)).setEnabled(true);
        }
        Button btnStop = (Button) findCachedViewById(ViewIds.btnStop);
        Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
        btnStop.setVisibility(View.VISIBLE);
        Button btnUpload = (Button) findCachedViewById(ViewIds.btnUpload);
        Intrinsics.checkNotNullExpressionValue(btnUpload, "btnUpload");
        btnUpload.setVisibility(View.GONE);
      } else {
        Button btnStop = (Button) findCachedViewById(ViewIds.btnStop);
        Intrinsics.checkNotNullExpressionValue(btnStop, "btnStop");
        btnStop.setVisibility(View.GONE);
        Button btnUpload = (Button) findCachedViewById(ViewIds.btnUpload);
        Intrinsics.checkNotNullExpressionValue(btnUpload, "btnUpload");
        btnUpload.setVisibility(View.VISIBLE);
        if (deviceInfo == null || binInfo == null) {
          btnUpload.setEnabled(false);
        } else {
          btnUpload.setEnabled(true);
        }
      }
    } catch (Exception e) {
      LogUtil.logException(e);
    }
  }

  @Override
  public void onPendingActiveImage() {
  }

  @Override
  public void connectRemoteDevice(BluetoothDevice bluetoothDevice, boolean secure) {
    // Only checks the argument for null; nothing else happens for a Bluetooth device on this
    // screen.
    Intrinsics.checkNotNullParameter(bluetoothDevice, "bluetoothDevice");
  }

  /**
   * [Handler]
   */
  @Override
  public Handler getHandler() {
    return this.uiHandler;
  }

  /**
   * Creates the adapter on first use and registers the callback
   */
  @Override
  public UsbDfuAdapter getDfuAdapter() {
    if (this.dfuAdapter == null) {
      // The listener is added only when the instance is first obtained, so repeated calls never
      // register dfuCallback twice.
      this.dfuAdapter = UsbDfuAdapter.getInstance(this);
      this.dfuAdapter.addDfuHelperCallback(this.dfuCallback);
    }
    UsbDfuAdapter usbDfuAdapter = this.dfuAdapter;
    Intrinsics.checkNotNullExpressionValue(usbDfuAdapter, "mDfuHelper");
    return usbDfuAdapter;
  }

  /**
   * Looks up a view by id, caching the result
   */
  public View findCachedViewById(int id) {
      // The map is created on first lookup, and int ids are boxed to Integer keys.
      if (cachedViews == null) {
          cachedViews = new HashMap();
      }
      View view = (View) cachedViews.get(id);
    // A null result from findViewById is stored too. get then returns null again, so the next
    // lookup retries findViewById instead of keeping a stale miss.
    if (view == null) {
      view = findViewById(id);
        cachedViews.put(id, view);
    }
    return view;
  }
}

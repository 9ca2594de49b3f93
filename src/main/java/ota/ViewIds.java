/*
 * Mirrors view ids from the app's R class as int constants. These cover the test-parameter, upload
 * and stop buttons, the fab views, the device, file path, message and work mode views, the
 * recycler list, the slide panel, and the test-parameter item and switch. The values are ids, not
 * views, so callers still have to look the views up.
 */
package ota;

import com.realsil.ota.R;

/**
 * View ids of the OTA screens.
 */
public final class ViewIds {
    public static final int btnSetTestParams = R.id.btnSetTestParams;
    public static final int btnStop = R.id.btnStop;
    public static final int btnUpload = R.id.btnUpload;
    public static final int fabChannel = R.id.fabChannel;
    public static final int fabGatt = R.id.fabGatt;
    public static final int fabSettings = R.id.fabSettings;
    public static final int fabSpp = R.id.fabSpp;
    public static final int fabUsb = R.id.fabUsb;
    public static final int itemTestParams = R.id.itemTestParams;
    public static final int mDeviceView = R.id.mDeviceView;
    public static final int mFilePathView = R.id.mFilePathView;
    public static final int mMessageView = R.id.mMessageView;
    public static final int mRecyclerView = R.id.mRecyclerView;
    public static final int mWorkModeView = R.id.mWorkModeView;
    public static final int slidePanelLayout = R.id.slidePanelLayout;
    public static final int switchTestParams = R.id.switchTestParams;
}

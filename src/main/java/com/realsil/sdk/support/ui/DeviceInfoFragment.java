/*
 * Builds an HTML report of the device in memory and shows it in a WebView. The report has three
 * tables: hardware from Build fields, Bluetooth Low Energy capability flags from the default
 * adapter, and screen size and density from display metrics. Every row is formatted through the
 * rtk_td_device_info_item string resource, with a label, an empty middle argument and a value;
 * negative answers use the _warn resource instead. All the work happens in onCreateView, which
 * also writes to the debug log the local Bluetooth name and address and some build identifiers
 * that the page does not show.
 */
package com.realsil.sdk.support.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.base.BaseFragment;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import java.util.Arrays;
import java.util.Locale;

import app.util2.LogUtil;

public class DeviceInfoFragment extends BaseFragment {

    public WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // rootView is the field inherited from BaseFragment, and it is also the view this method
        // returns.
        rootView = inflater.inflate(LayoutResources.rtk_fragment_static_web, container, false);
        webView = (WebView) rootView.findViewById(ResourceIds.webview);

        StringBuilder html = LogUtil.startBuilderPair("<body><table>", "<tr><th align='left'>Hardware</th></tr>");
        // The row format takes three arguments: the label, an empty string and the Build value.
        html.append(getString(StringRes.rtk_td_device_info_item, "Device name",
                "", Build.DEVICE));
        html.append(getString(StringRes.rtk_td_device_info_item, "Android Version",
                "", Build.VERSION.RELEASE));
        html.append(getString(StringRes.rtk_td_device_info_item, "Manufacture",
                "", Build.MANUFACTURER));
        html.append(getString(StringRes.rtk_td_device_info_item, "Model",
                "", Build.MODEL));
        html.append(getString(StringRes.rtk_td_device_info_item, "Build version",
                "", Build.DISPLAY));
        html.append(getString(StringRes.rtk_td_device_info_item, "Board",
                "", Build.BOARD));
        html.append(getString(StringRes.rtk_td_device_info_item, "Product",
                "", Build.PRODUCT));
        html.append(getString(StringRes.rtk_td_device_info_item, "Brand",
                "", Build.BRAND));
        html.append(getString(StringRes.rtk_td_device_info_item, "Bootloader",
                "", Build.BOOTLOADER));
        html.append(getString(StringRes.rtk_td_device_info_item, "Hardware",
                "", Build.HARDWARE));
        // Build.getSerial exists only from API 26 and needs READ_PHONE_STATE. Without the
        // permission the Serial row is skipped and only a debug line is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Even with the permission the call can throw a SecurityException on later
                // platform releases. A failure is logged and the Serial row is left out, so
                // building the view does not fail.
                try {
                    html.append(getString(StringRes.rtk_td_device_info_item, "Serial",
                            "", Build.getSerial()));
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            } else {
                ZLogger.d("READ_PHONE_STATE not permitted");
            }
        }

        // SUPPORTED_ABIS arrives in API 21 and lists every ABI, which Arrays.toString prints as
        // "[arm64-v8a, armeabi-v7a]", for example. Older devices fall back to the single CPU_ABI
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            html.append(getString(StringRes.rtk_td_device_info_item, "SUPPORTED_ABIS", "", Arrays.toString(Build.SUPPORTED_ABIS)));
        } else {
            html.append(getString(StringRes.rtk_td_device_info_item, "cupABI", "", Build.CPU_ABI));
        }

        html.append("</table><br><br>");

        // This is null on devices without Bluetooth. Each adapter call below is guarded by a null
        // check, so the report still renders.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        html.append("<table>");
        html.append("<tr><th align='left'>Bluetooth Low Energy</th></tr>");
        // This row comes from BluetoothHelper using only the context, so it is written even when
        // the adapter is null.
        html.append(getString(StringRes.rtk_td_device_info_item,
                "Bluetooth Low Energy supported", "",
                (BluetoothHelper.isBleSupported(getContext()) ? "YES" : "NO")));
        // for Build.VERSION_CODES.LOLLIPOP
        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scanner, offload and multiple-advertisement queries need API 21.
            // getBluetoothLeScanner returns null while Bluetooth is turned off, so a NO in this
            // row can mean the radio is off rather than unsupported.
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Lollipop scanner API supported", "",
                        "YES"));
            } else {
                // Negative answers are formatted with the _warn resource, so they are built from a
                // different format string than the YES rows.
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Lollipop scanner API supported", "",
                        "NO"));
            }

            if (bluetoothAdapter.isOffloadedFilteringSupported()) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Offloaded Filtering supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Offloaded Filtering supported", "",
                        "NO"));
            }

            if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Offloaded Scan Batching supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Offloaded Scan Batching supported", "",
                        "NO"));
            }

            if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Multiple advertisement supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Multiple advertisement supported", "",
                        "NO"));
            }
        } else {
            // Without an adapter, or below API 21, the same four labels are written as NO. This
            // keeps the table's rows the same on every device.
            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Lollipop scanner API supported", "",
                    "NO"));

            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Offloaded Filtering supported", "",
                    "NO"));

            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Offloaded Scan Batching supported", "",
                    "NO"));

            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Multiple advertisement supported", "",
                    "NO"));
        }

        // for Build.VERSION_CODES.O
        if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The PHY and advertising-extension queries were added in API 26, which is why there
            // is a second, separate version gate.
            if (bluetoothAdapter.isLe2MPhySupported()) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "High speed(PHY 2M) supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "High speed(PHY 2M) supported", "",
                        "NO"));
            }

            if (bluetoothAdapter.isLeCodedPhySupported()) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Long range(PHY Codec) supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Long range(PHY Codec) supported", "",
                        "NO"));
            }

            if (bluetoothAdapter.isLePeriodicAdvertisingSupported()) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Periodic advertisement supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Periodic advertisement supported", "",
                        "NO"));
            }

            if (bluetoothAdapter.isLeExtendedAdvertisingSupported()) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Extended advertisement supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Extended advertisement supported", "",
                        "NO"));
            }

            // A maximum advertising data length of 0 is reported as NO; any other length counts as
            // supported.
            if (bluetoothAdapter.getLeMaximumAdvertisingDataLength() != 0) {
                html.append(getString(StringRes.rtk_td_device_info_item,
                        "Maximum Advertising supported", "",
                        "YES"));
            } else {
                html.append(getString(StringRes.rtk_td_device_info_item_warn,
                        "Maximum Advertising supported", "",
                        "NO"));
            }
        } else {
            // This is the same fallback as above: without an adapter, or below API 26, all five
            // rows are written as NO.
            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "High speed(PHY 2M) supported", "",
                    "NO"));
            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Long range(PHY Codec) supported", "",
                    "NO"));
            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Periodic advertisement supported", "",
                    "NO"));
            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Extended advertisement supported", "",
                    "NO"));
            html.append(getString(StringRes.rtk_td_device_info_item_warn,
                    "Maximum Advertising supported", "",
                    "NO"));
        }

        html.append("</table><br><br>");

        // The dp size is the pixel size divided by density, truncated by the int cast. For
        // example, 1080 x 2160 px at density 2.75 gives 392 x 785 dp.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Formatting with Locale.US keeps the digits in ASCII whatever the device locale.
        html.append("<table>")
                .append("<tr><th align='left'>Screen</th></tr>")
                .append(getString(StringRes.rtk_td_device_info_item, "Dimensions(px)", "",
                        String.format(Locale.US, "%d x %d", width, height)))
                .append(getString(StringRes.rtk_td_device_info_item, "Dimensions(dp)", "",
                        String.format(Locale.US, "%d x %d", (int) (width / metrics.density),
                                (int) (height / metrics.density))))
                .append(getString(StringRes.rtk_td_device_info_item, "Density", "",
                        String.valueOf(metrics.density)))
                .append(getString(StringRes.rtk_td_device_info_item, "DensityDpi", "",
                        String.valueOf(metrics.densityDpi)))
                .append("</table></body>");


        // The page comes entirely from the string built above, declared as UTF-8 HTML, so nothing
        // is fetched.
        webView.loadData(html.toString(), "text/html", "utf-8");
        // The Bluetooth name and address go only to the debug log; with no adapter, both are
        // logged as empty strings.
        StringBuilder info = LogUtil.startBuilderPair("\n Local Bluetooth Name: ",
                bluetoothAdapter != null ? bluetoothAdapter.getName() : "");
        info.append("\n Local Bluetooth Addr: ").append(bluetoothAdapter != null ? bluetoothAdapter.getAddress() : "");
        // TAGS, FINGERPRINT, ID and USER are logged here but never appear in the page.
        ZLogger.d(info.toString() + "\n TAGS: " + Build.TAGS +
                "\n VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE +
                "\n SDK_INT: " + Build.VERSION.SDK_INT +
                "\n FINGERPRINT: " + Build.FINGERPRINT +
                "\n ID: " + Build.ID +
                "\n USER: " + Build.USER);
        return rootView;
    }
}

/*
 * Builds a fixed HTML table that maps three chip family names to part numbers and loads it into a
 * WebView. The WebView is inflated from the same static web layout that the device info screen
 * uses.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.realsil.sdk.support.base.BaseFragment;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import app.util2.LogUtil;

public class IcInfoFragment extends BaseFragment {

    public WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResources.rtk_fragment_static_web, container, false);
        webView = (WebView) rootView.findViewById(ResourceIds.webview);
        StringBuilder html = LogUtil.startBuilderPair("<body><table>", "<tr><th align='left'>IC</th></tr>");
        // Each row reuses the device info row format, here with the family name and part number as
        // its arguments.
        html.append(getString(StringRes.rtk_td_device_info_item, "Bee1", "RTL8762A"));
        html.append(getString(StringRes.rtk_td_device_info_item, "Bee2", "RTL8762C"));
        html.append(getString(StringRes.rtk_td_device_info_item, "BBPro", "RTL8763B"));
        html.append("</table></body>");
        // The page is built entirely in memory and loaded as UTF-8 HTML, so no network access is
        // involved.
        webView.loadData(html.toString(), "text/html", "utf-8");
        return rootView;
    }
}

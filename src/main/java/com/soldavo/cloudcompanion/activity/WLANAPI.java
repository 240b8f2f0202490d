package com.soldavo.cloudcompanion.activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi connection's details.
 */
public class WLANAPI {
	private WifiManager _wifiManager;

	public WLANAPI(Context context) {
		_wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The access point's BSSID, empty when there is none. */
	public String getBSSID() {
		WifiInfo info = _wifiManager.getConnectionInfo();
		return info == null || info.getBSSID() == null ? "" : info.getBSSID();
	}
}

// Stand-in for the org.paintss helper library: the Wi-Fi gateway and SSID.
package org.paintss.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The DHCP gateway as dotted text; 0.0.0.0 when there is none. */
    public static String getGatewayAddress(Context context) {
        DhcpInfo info = wifi(context).getDhcpInfo();
        int ip = info == null ? 0 : info.gateway;
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /** The SSID without its quotes; empty when there is none. */
    public static String getSsid(Context context) {
        WifiInfo info = wifi(context).getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }
}

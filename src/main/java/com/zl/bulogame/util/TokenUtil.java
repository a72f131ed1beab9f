package com.zl.bulogame.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class TokenUtil {

	/**
	 * 设备标识 (device token): 本机网卡 (Wi-Fi) 的 MAC 地址, 取不到时为 "".
	 * @param type 标识种类, 应用只用 5 (MAC 地址)
	 */
	public static String getToken(int type, Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}
}

/*
 * Reports network state through ConnectivityManager: whether any network is connected, and a label
 * for the active one. getNetworkType returns "WIFI", "no_network" or "unknown" directly. Mobile
 * subtypes go to getNetworkClass, which maps telephony types to "2G", "3G" or "4G".
 */
package com.norlador.microhealth.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	public static final int NETWORK_CLASS_UNKNOWN = 0;
	public static final int NETWORK_CLASS_2_G = 1;
	public static final int NETWORK_CLASS_3_G = 2;
	public static final int NETWORK_CLASS_4_G = 3;

	/**
	 * Scans every network, not just the active one, and returns true at the first CONNECTED state;
	 * an empty array gives false.
	 */
	public static boolean checkNetworkConnectivity(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo info : networkInfos) {
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	public static String getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network means nothing is connected, so it is reported as "no_network"
		// rather than "unknown".
		if (networkInfo == null) {
			return "no_network";
		}
		int networkType = networkInfo.getType();
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
			int subType = networkInfo.getSubtype();
			return getNetworkClass(subType);
		}
		// Active types other than Wi-Fi and mobile, such as Ethernet, fall through to "unknown".
		return "unknown";
	}

	/**
	 * GPRS, EDGE, CDMA, 1xRTT and iDEN count as 2G; the UMTS, HSPA and EVDO families plus eHRPD
	 * count as 3G; LTE counts as 4G. For example, NETWORK_TYPE_HSDPA yields "3G". Any subtype not
	 * listed keeps the "unknown" default.
	 */
	private static String getNetworkClass(int networkType) {
		String result = "unknown";
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			result = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			result = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			result = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			result = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			result = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			result = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			result = "4G";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			result = "unknown";
			break;

		}
		return result;
	}
}

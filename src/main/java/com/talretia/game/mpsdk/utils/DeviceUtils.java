/*
 * Reads four device identifiers from Android system services and settings. Each getter turns a
 * null value or any exception, such as one from a missing permission, into an empty string and
 * logs the cause at debug level.
 */
package com.talretia.game.mpsdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Device identifiers. Each is "" where the device, or a missing permission, gives none.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * getSystemService may answer null; the callers' catch then turns the resulting
     * NullPointerException into "".
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String getIMEI(Context context) {
        try {
            return orEmpty(telephony(context).getImei());
        } catch (Exception e) {
            Log.d(TAG, "no IMEI: " + e);
            return "";
        }
    }

    public static String getMEID(Context context) {
        try {
            return orEmpty(telephony(context).getMeid());
        } catch (Exception e) {
            Log.d(TAG, "no MEID: " + e);
            return "";
        }
    }

    /**
     * Uses the application Context for the Wi-Fi service; a null connection info falls into the
     * same catch.
     */
    public static String getMac(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            Log.d(TAG, "no MAC: " + e);
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            Log.d(TAG, "no Android id: " + e);
            return "";
        }
    }
}

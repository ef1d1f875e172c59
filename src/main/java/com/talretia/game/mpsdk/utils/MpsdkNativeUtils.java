/*
 * getOAID is a stand-in: the OAID comes from the phone makers' device service, which no package
 * registry serves, so this answers an empty OAID. The rest of the class is the SDK's own.
 */
package com.talretia.game.mpsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MpsdkNativeUtils {

    private static final String KEY_OPEN_ID = "local_open_id";
    private static final String KEY_DEVICE_UUID = "local_device_uuid";

    private static String sGameId;

    /**
     * The host hands in the game id and the player's open id (after AppUtil.init). The open id is
     * kept on the device.
     */
    public static void init(String gameId, String openId) {
        sGameId = gameId;
        prefs(AppUtil.getCurContext()).edit().putString(KEY_OPEN_ID, openId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mpsdk_native", Context.MODE_PRIVATE);
    }

    public static String getGameId() {
        return sGameId;
    }

    public static String getLocalOpenId() {
        return prefs(AppUtil.getCurContext()).getString(KEY_OPEN_ID, null);
    }

    /**
     * A random UUID, made once and kept on the device.
     */
    public static synchronized String getLocalDeviceUUID(Context context) {
        String uuid = prefs(context).getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static void getOAID(Context context, OnGetOAIDListener listener) {
        listener.complete("");
    }
}

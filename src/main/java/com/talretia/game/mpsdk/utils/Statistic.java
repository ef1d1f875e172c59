/*
 * Reports time spent online: it reads the game id and local openid, and if both are present, sends
 * one GET to the online-time endpoint with the elapsed interval as pastTime. Either result is only
 * logged, and nothing is retried.
 */
package com.talretia.game.mpsdk.utils;

import android.util.Log;

public class Statistic {

    private static final String TAG = "Statistic";

    private static final String REPORT_DOMIAN = System.getProperty("mpsdk.public.server", "https://public.report.example");

    public static void reportOnlineTime(final long intervalsTime) {
        String gameId = MpsdkNativeUtils.getGameId();
        String openId = MpsdkNativeUtils.getLocalOpenId();
        // Returns silently, with no log, when either identifier is null or empty.
        if (gameId == null || gameId.isEmpty()) {
            return;
        }
        if (openId == null || openId.isEmpty()) {
            return;
        }
        StringBuffer sbParams = new StringBuffer(REPORT_DOMIAN);
        sbParams.append("/OnlineTimeReport/data/report.action?version=v1&");
        sbParams.append("gameId=").append(gameId).append("&");
        sbParams.append("openId=").append(openId).append("&");
        // The interval is sent as given; gameId and openId are appended without URL-encoding.
        sbParams.append("pastTime=").append(intervalsTime);
        Log.i(TAG, "mpsdk--online---gameId: "+gameId+", openId = "+openId+", intervalsTime = "+intervalsTime);
        HttpUtil.get(sbParams.toString(), new HttpUtil.OnRequestCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "mpsdk--online--上报在线时长成功；intervalsTime="+intervalsTime + " , response=" + response);
            }

            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "mpsdk--online--上报在线时长失败，error="+errorMsg);
            }
        });
    }
}

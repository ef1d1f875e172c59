/*
 * Sends two kinds of HTTP GET reports, generic analytics events and ad-conversion ("transform")
 * reports for the TT, KS and GDT platforms, through one shared instance obtained with
 * getInstance(). A public platform method stores the game id and openid in fields, then calls
 * reportTransform. That method checks persisted state in SPManager to decide whether an activation
 * or next-day-retention report is still needed, waits for the OAID, builds the request and sends
 * it. The response handlers update that persisted state so later calls stop or narrow the scene,
 * and they emit follow-up events through reportEvent. Failed requests are retried per URL through
 * reTryMap.
 */
package com.talretia.game.mpsdk.utils;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Report {

    private static final String TAG = "Report";

    /**
     * Read once at class initialization, so the system property must be set before this class is
     * first touched; otherwise the built-in default host is used.
     */
    private static final String REPORT_EVENT_SERVER = System.getProperty("mpsdk.log.server", "https://log.report.example");

    private static final String REPORT_AD_SERVER = System.getProperty("mpsdk.ad.server", "https://ad.report.example");
    /**
     * Each conversion endpoint ends with "?" so reportTransform can append its query string
     * directly without adding a separator.
     */
    private static final String REPORT_TT_TRANS_SERVER = REPORT_AD_SERVER + "/up/index?";
    private static final String REPORT_KS_TRANS_SERVER = REPORT_AD_SERVER + "/active/index?";
    private static final String REPORT_GDT_TRANS_SERVER = REPORT_AD_SERVER + "/tx/up?";

    //事件id-转化数据接口激活成功
    private static final int EVENT_ID_ACTIVE_YES_999400 = 999400;
    //事件id-转化数据接口激活失败
    private static final int EVENT_ID_ACTIVE_NO_999401 = 999401;

    //事件id-转化数据接口次留成功
    private static final int EVENT_ID_NEXT_DAY_RETENTION_YES_999402 = 999402;
    //事件id-转化数据接口次留失败
    private static final int EVENT_ID_NEXT_DAY_RETENTION_NO_999403 = 999403;
    //事件id-转化数据接口错误
    private static final int EVENT_ID_ERROR_999404 = 999404;

    //场景1-游戏启动上报
    public static final int TRANSFORM_ACTIVE_SCENE_START = 1;
    //场景2-游戏角色登录成功
    public static final int TRANSFORM_ACTIVE_SCENE_LOGIN_SUCCESS = 2;
    //场景3-视频广告播放完成
    public static final int TRANSFORM_ACTIVE_SCENE_VIDEO_END = 3;

    //次留
    private static final int TRANSFORM_NEXT_DAY_RETENTION = 6;

    /**
     * Compared with the "code" field of the conversion response JSON: 2000 and 3003 both mark the
     * conversion as finished (state 200), but only 2000 also emits the success event.
     */
    private static final int HTTP_STATE_CODE_SUCCESS_2000 = 2000;
    private static final int HTTP_STATE_CODE_FAIL_2001 = 2001;
    private static final int HTTP_STATE_CODE_FAIL_3003 = 3003;

    //上报平台-TT
    private static final int TRANSFORM_PLATFORM_TT = 1;
    //上报平台-KS
    private static final int TRANSFORM_PLATFORM_KS = 2;
    //上报平台-GDT
    private static final int TRANSFORM_PLATFORM_GDT = 3;

    private long mCreateTime = 0;
    /**
     * Overwritten by every active call and read later by doHandleReportTransformActiveResponse, so
     * the event carries the openid of the most recent active call at the time the response
     * arrives.
     */
    private String mActiveUserId = "";
    /**
     * Same pattern as mActiveUserId, but read by the next-day-retention response handler.
     */
    private String mNextDayRetentionUserId = "";
    private String mGameId = "";
    /**
     * Counts failed attempts per full request URL; identical parameters produce the same key, so
     * repeated identical requests share one counter until a success removes it.
     */
    private ConcurrentMap<String, Integer> reTryMap = new ConcurrentHashMap<>();

    private String GameOpenid;

    private Report() {
    }

    private String _getOpenid(){
        if(GameOpenid != null){
            return GameOpenid;
        }else {
            return MpsdkNativeUtils.getLocalOpenId();
        }
    }

    /**
     * @param userid     标题上报用户id
     * @param gameid     标题上报游戏id
     * @param eventid    事件id
     * @param para1      参数1-业务含义
     * @param para2      参数2-业务含义
     */
    public void reportEvent(String userid, String gameid, int eventid, String para1, String para2) {
        // Only userid is required; a null gameid is appended by StringBuffer as the text "null".
        if (userid == null || userid.length() == 0) {
            Log.i(TAG, "reportEvent-->请传入userid");
            return;
        }
        try {
            StringBuffer sb = new StringBuffer(REPORT_EVENT_SERVER);
            sb.append("/MiniGameLog/log/event.action?");
            sb.append("gameid=").append(gameid).append("&");
            sb.append("userid=").append(userid).append("&");
            sb.append("eventid=").append(eventid).append("&");
            // Only param1 and param2 are URL-encoded; gameid and userid go into the query
            // unencoded.
            sb.append("param1=").append(para1 == null || para1.length() == 0 ? "" : URLEncoder.encode(para1, "utf-8")).append("&");
            sb.append("param2=").append(para2 == null || para2.length() == 0 ? "" : URLEncoder.encode(para2, "utf-8"));

            HttpUtil.get(sb.toString(),new HttpUtil.OnRequestCallBack() {
                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "reportEvent-->上报成功; gameid="+gameid+",userid:"+userid+",eventid:"+eventid+",param1:"+para1+",param2:"+para2+" , response=" + response);
                }

                @Override
                public void onError(String errorMsg) {
                    Log.d(TAG, "reportEvent-->上报失败; gameid="+gameid+",userid:"+userid+",eventid:"+eventid+",param1:"+para1+",param2:"+para2+", errorMsg=" + errorMsg);
                }
            });
        } catch (Exception e) {
            // Any exception while building the URL, such as from URLEncoder, ends the call
            // silently with nothing sent.
            return;
        }

    }


    /**
     * Enum-based singleton: the JVM creates INSTANCE, and with it the single Report, once on first
     * use of the enum.
     */
    private enum Singleton {
        INSTANCE;
        private Report instance;

        Singleton() {
            instance = new Report();
        }

        public Report getInstance() {
            return instance;
        }
    }

    public static Report getInstance() {
        return Singleton.INSTANCE.getInstance();
    }


    //-------------- 转化数据接口
    public void reportTTTransformActive(String gameId,
                                                String openId,
                                                int scene,
                                                long accountCreateTime) {
        Log.d(TAG, "report transform active tt scene = " + scene);
        // Only the TT entry point rejects scenes outside 1–3 up front; the KS and GDT methods pass
        // any scene through.
        if (scene >= 1 && scene <= 3) {
            if (gameId == null || openId == null) {
                Log.d(TAG, "report transform active tt params is error");
                return;
            }

            mActiveUserId = openId;
            mGameId = gameId;
            reportTransform(gameId, openId, accountCreateTime, TRANSFORM_PLATFORM_TT, scene);
        } else {
            Log.d(TAG, "report transform active tt scene is not exist");
        }
    }

    //次留
    public void reportTTTransformNextDayRetention(String gameId,
                                                  String openId,
                                                  long accountCreateTime) {
        if (gameId == null || openId == null) {
            Log.d(TAG, "report transform next day retention tt params is error");
            return;
        }
        mNextDayRetentionUserId = openId;
        mGameId = gameId;
        reportTransform(gameId, openId, accountCreateTime, TRANSFORM_PLATFORM_TT, TRANSFORM_NEXT_DAY_RETENTION);
    }

    //---------ks
    /**
     * 方法为reportKSTransformActive(gameId,mGameOpenId,scene,用户账号创建时间);
     */
    public void reportKSTransformActive(String gameId,
                                        String mGameOpenId,
                                        int scene,
                                        long accountCreateTime) {
        if (gameId == null || mGameOpenId == null) {
            Log.d(TAG, "report transform active ks params is error");
            return;
        }

        mActiveUserId = mGameOpenId;
        mGameId = gameId;
        // An unchecked scene reaches reportTransform as the type; values outside 1–3 fail
        // checkNeedActive, and a value of 6 would be routed to the retention check instead.
        reportTransform(gameId, mGameOpenId, accountCreateTime, TRANSFORM_PLATFORM_KS, scene);
    }


    public void reportKSTransformNextDayRetention(String gameId,
                                                  String mGameOpenId,
                                                  long accountCreateTime) {
        if (gameId == null || mGameOpenId == null) {
            Log.d(TAG, "report transform next day retention ks params is error");
            return;
        }
        mNextDayRetentionUserId = mGameOpenId;
        mGameId = gameId;
        reportTransform(gameId, mGameOpenId, accountCreateTime, TRANSFORM_PLATFORM_KS, TRANSFORM_NEXT_DAY_RETENTION);
    }

    //----------gdt
    public void reportGDTTransformActive(String gameId,
                                         String mGameOpenId,
                                         int scene,
                                         long accountCreateTime) {
        if (gameId == null || mGameOpenId == null) {
            Log.d(TAG, "report transform active gdt params is error");
            return;
        }
        mActiveUserId = mGameOpenId;
        mGameId = gameId;
        reportTransform(gameId, mGameOpenId, accountCreateTime, TRANSFORM_PLATFORM_GDT, scene);
    }

    public void reportGDTTransformNextDayRetention(String gameId,
                                                   String mGameOpenId,
                                                   long accountCreateTime) {
        if (gameId == null || mGameOpenId == null) {
            Log.d(TAG, "report transform next day retention gdt params is error");
            return;
        }
        mNextDayRetentionUserId = mGameOpenId;
        mGameId = gameId;
        reportTransform(gameId, mGameOpenId, accountCreateTime, TRANSFORM_PLATFORM_GDT, TRANSFORM_NEXT_DAY_RETENTION);
    }

    private void reportTransform(final String gameId,
                                 final String openId,
                                 final long accountCreateTime,
                                 final int platfrom,
                                 final int type) {
        Log.d(TAG, "report transform ==> gameId " + gameId + " , openId=" + openId + " , accountCreateTime=" + accountCreateTime + " , platform=" + platfrom + " , type=" + type);
        if (gameId == null || openId == null) {
            Log.d(TAG, "report transform params is error");
            return;
        }

        // The two checks are exclusive by type (1–3 versus 6), so at most one is true; if neither
        // is, the method returns before any OAID lookup or network work.
        boolean checkNeedActive = checkNeedActive(platfrom, type, accountCreateTime);
        boolean checkNeedNextDayRetention = checkNeedNextDayRetention(platfrom, type, accountCreateTime);
        if (!checkNeedActive && !checkNeedNextDayRetention) return;

        // Captured once and used inside the asynchronous callbacks for every device identifier
        // lookup.
        final Context mContext = AppUtil.getCurContext();
        MpsdkNativeUtils.getOAID(mContext, new OnGetOAIDListener() {
            @Override
            public void complete(String oaid) {
                Log.d(TAG, "report transform ==> oaid " + oaid + " , platform=" + platfrom + " , type=" + type);
                StringBuffer sbParams = new StringBuffer();
                sbParams.append("gameid=").append(gameId).append("&");
                sbParams.append("openid=").append(openId).append("&");
                sbParams.append("imei=").append(DeviceUtils.getIMEI(mContext)).append("&");
                sbParams.append("meid=").append(DeviceUtils.getMEID(mContext)).append("&");
                sbParams.append("mac=").append(DeviceUtils.getMac(mContext)).append("&");
                sbParams.append("androidid=").append(DeviceUtils.getAndroidId(mContext)).append("&");
                sbParams.append("type=").append(type).append("&");
                sbParams.append("oaid=").append(oaid).append("&");
                // None of these parameter values is URL-encoded before the request is sent.
                sbParams.append("device_id=").append(MpsdkNativeUtils.getLocalDeviceUUID(mContext));

                // If the platform matches none of the three constants, baseUrl stays empty and the
                // request URL is just the query string.
                String baseUrl = "";
                String platformName = "";
                if (platfrom == TRANSFORM_PLATFORM_TT) {
                    baseUrl = REPORT_TT_TRANS_SERVER;
                    platformName = "TT";
                } else if (platfrom == TRANSFORM_PLATFORM_KS) {
                    baseUrl = REPORT_KS_TRANS_SERVER;
                    platformName = "KS";
                } else if (platfrom == TRANSFORM_PLATFORM_GDT) {
                    baseUrl = REPORT_GDT_TRANS_SERVER;
                    platformName = "GDT";
                }
                final String url = baseUrl + sbParams.toString();
                Log.d(TAG, "report transform request => " + url);
                final String platformLabel = platformName;
                HttpUtil.get(url, new HttpUtil.OnRequestCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, "report transform response = " + response);
                        // The response is handled first so persisted state is updated. A
                        // successful HTTP response then clears the URL's retry counter even when
                        // the JSON code means failure.
                        doHandleReportTransformResponse(type, response, sbParams.toString());
                        try {
                            if (reTryMap.containsKey(url)) {
                                reTryMap.remove(url);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Log.d(TAG, "report transform error=" + errorMsg);
                        // Worked trace: failures 1, 2 and 3 read counts 0, 1 and 2, store 1, 2 and
                        // 3, and retry. Failure 4 reads 3, which is greater than 2, so it sends
                        // error event 999404 instead.
                        int reTryCount = 0;
                        try {
                            if (reTryMap.containsKey(url)) {
                                reTryCount = reTryMap.get(url);
                            }

                            // give up after three retries of the same request
                            if (reTryCount > 2) {
                                reportEvent(openId, gameId, EVENT_ID_ERROR_999404, url, "platform=" + platformLabel + ", " + errorMsg);
                            } else {
                                reTryMap.put(url, ++reTryCount);
                                // A retry re-enters reportTransform from the top, so the state
                                // checks run again and the OAID is fetched again. If persisted
                                // state became 200 or 400 meanwhile, the retry stops without a
                                // request.
                                reportTransform(gameId, openId, accountCreateTime, platfrom, type);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });


    }

    /**
     * 处理上报接口回调
     *
     * @param type
     * @param response
     */
    private void doHandleReportTransformResponse(int type, String response, String params) {
        // Types other than 1, 2, 3 and 6 reach no handler, so their responses are only logged.
        if (type == TRANSFORM_NEXT_DAY_RETENTION) {
            doHandleReportTransformNextDayRetentionResponse(response, params);
        } else if (type == TRANSFORM_ACTIVE_SCENE_START
                || type == TRANSFORM_ACTIVE_SCENE_LOGIN_SUCCESS
                || type == TRANSFORM_ACTIVE_SCENE_VIDEO_END) {
            doHandleReportTransformActiveResponse(response, params);
        }
    }

    /**
     * 检测是否需要激活
     *
     * @return
     * @param platform
     * @param type
     * @param accountCreateTime
     */
    private boolean checkNeedActive(int platform, int type, long accountCreateTime) {
        if (!(type == TRANSFORM_ACTIVE_SCENE_START
                || type == TRANSFORM_ACTIVE_SCENE_LOGIN_SUCCESS
                || type == TRANSFORM_ACTIVE_SCENE_VIDEO_END)) {
            return false;
        }
        if (type < TRANSFORM_ACTIVE_SCENE_START || type > TRANSFORM_ACTIVE_SCENE_VIDEO_END) {
            Log.d(TAG, "report transform active type is not exist");
            return false;
        }
        // The persisted value is 0 when there is no restriction, 200 when done, 400 when closed by
        // the server, or 1–3 when the server restricted activation to one scene (written by
        // doHandleReportTransformActiveResponse).
        int state = SPManager.getInstance().getTransformActiveState();
        if (state == 400) {
            Log.d(TAG, "report transform active state is close, stop report");
            return false;
        }
        if (state == 200) {
            Log.d(TAG, "report transform active state is success, stop report");
            return false;
        }
        // Example: after a failure response with data.state true and active_type 2, the state is
        // 2. A later scene-1 call stops here because 1 != 2, while a scene-2 call continues.
        if (state != 0 && type != state) {
            Log.d(TAG, "report transform active scene is not match, stop report");
            return false;
        }

        if (type == TRANSFORM_ACTIVE_SCENE_VIDEO_END) {
            // Only scene 3 (video end) additionally requires the account to have been created
            // today; scenes 1 and 2 skip this date check.
            boolean isToday = isToday(accountCreateTime);

            if (!isToday) {
                Log.d(TAG, "report transform active scene is 3,isToday = false, stop report");
                return false;
            }
        }

        Log.d(TAG, "report transform active begin...");
        return true;
    }

    /**
     * 是否需要上报次留
     *
     * @return
     * @param platform
     * @param type
     * @param accountCreateTime
     */
    private boolean checkNeedNextDayRetention(int platform, int type, long accountCreateTime) {
        if (!(type == TRANSFORM_NEXT_DAY_RETENTION)) {
            return false;
        }
        // Uses a separate persisted state from activation: 200 means done, 400 means closed, and
        // anything else, including the 0 written after a retryable failure, lets the report
        // proceed.
        int state = SPManager.getInstance().getTransformNextDayRetentionState();
        if (state == 400) {
            Log.d(TAG, "report transform next day retention state is close, stop report");
            return false;
        }
        if (state == 200) {
            Log.d(TAG, "report transform next day retention state is success, stop report");
            return false;
        }

        // The retention report is sent only when the account creation time falls on the previous
        // day, and createTime <= 0 always fails.
        if (!isYeaterday(accountCreateTime)) {
            Log.d(TAG, "report transform next day retention is not next day retention user, stop report");
            return false;
        }

        Log.d(TAG, "report transform next day retention begin...");
        return true;
    }

    /**
     * 上报激活接口回调处理
     *
     * @param response
     */
    private void doHandleReportTransformActiveResponse(String response, String params) {
        if (response == null || response.length() == 0) return;
        try {
            // A missing "code", or a missing "data" on a failure reply, throws inside this try
            // block; the catch only prints the stack, so no state is stored and no event is sent.
            Map res = JsonObjectCoder.decode(response, null);
            int code = Integer.valueOf(res.get("code").toString());
            if (HTTP_STATE_CODE_SUCCESS_2000 == code || HTTP_STATE_CODE_FAIL_3003 == code) {
                Log.i(TAG, "report transform active tt success.");
                // Writing 200 makes every later checkNeedActive return false, for all scenes and
                // platforms, because the state is shared.
                SPManager.getInstance().putTransformActiveState(200);

                if (HTTP_STATE_CODE_SUCCESS_2000 == code) {
                    reportEvent(mActiveUserId, mGameId, EVENT_ID_ACTIVE_YES_999400, params, "res=" + response);
                }
            } else {
                String errorMsg = "";
                if (res.get("message") != null && !"".equals(res.get("message").toString())) {
                    errorMsg = res.get("message").toString();
                }
                Map data = (Map) res.get("data");
                boolean state = Boolean.valueOf(data.get("state").toString());
                int active_type = Integer.valueOf(data.get("active_type").toString());
                if (!state) {
                    //closed
                    SPManager.getInstance().putTransformActiveState(400);
                } else {
                    // Stores the scene the server still accepts, which checkNeedActive then
                    // enforces on later calls.
                    SPManager.getInstance().putTransformActiveState(active_type);
                }

                // The failure event is sent whether the server closed activation or only changed
                // the scene.
                reportEvent(mActiveUserId, mGameId, EVENT_ID_ACTIVE_NO_999401, params, "code=" + code + ", msg=" + errorMsg + ", res=" + response);
                Log.i(TAG, "report transform active tt fail.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //上报次留回调处理
    private void doHandleReportTransformNextDayRetentionResponse(String response, String params) {
        if (response == null || response.length() == 0) return;
        try {
            Map res = JsonObjectCoder.decode(response, null);
            int code = Integer.valueOf(res.get("code").toString());
            if (HTTP_STATE_CODE_SUCCESS_2000 == code || HTTP_STATE_CODE_FAIL_3003 == code) {
                Log.i(TAG, "report transform next day retention success.");
                SPManager.getInstance().putTransformNextDayRetentionState(200);
                if (HTTP_STATE_CODE_SUCCESS_2000 == code) {
                    reportEvent(mNextDayRetentionUserId, mGameId, EVENT_ID_NEXT_DAY_RETENTION_YES_999402, params, "res=" + response);
                }
            } else {
                String errorMsg = "";
                if (res.get("message") != null && !"".equals(res.get("message").toString())) {
                    errorMsg = res.get("message").toString();
                }

                Map data = (Map) res.get("data");
                boolean state = Boolean.valueOf(data.get("state").toString());

                if (!state) {
                    //closed
                    SPManager.getInstance().putTransformNextDayRetentionState(400);
                } else {
                    // Resets to 0 so a later retention call can try again, unlike 400, which
                    // blocks it permanently.
                    SPManager.getInstance().putTransformNextDayRetentionState(0);
                }

                reportEvent(mNextDayRetentionUserId, mGameId, EVENT_ID_NEXT_DAY_RETENTION_NO_999403, params, "code=" + code + ", msg=" + errorMsg + ", res=" + response);

                Log.i(TAG, "report transform next day retention fail.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //是不是昨天注册
    private boolean isYeaterday(long createTime) {
        // A non-positive time is treated as "creation time not available yet", and the logged
        // message asks for the report to be made after init succeeds.
        if (createTime <= 0) {
            Log.e(TAG, "不会次留上报--》原因：createTime不存在，请在mpsdk.init或者mpsdk.initWithAccount成功后在上报.");
            return false;
        }
        return DateTimeUtil.isYeaterday(createTime);
    }

    //是不是当天创建账户
    private boolean isToday(long accountCreateTime) {
        // Same non-positive guard as isYeaterday, used only for the scene-3 activation check.
        if (accountCreateTime <= 0) {
            Log.e(TAG, "不会激活场景3上报--》原因：accountCreateTime不存在，请在mpsdk.init或者mpsdk.initWithAccount成功后，并且在视频看完后上报.");
            return false;
        }
        return DateTimeUtil.isToday(accountCreateTime);
    }
}

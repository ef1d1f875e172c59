package com.talretia.game.mpsdk.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    private static final String TAG = "HttpUtil";

    public interface OnRequestCallBack {
        void onSuccess(String response);

        void onError(String errorMsg);
    }

    /**
     * A GET off the calling thread. The UTF-8 body goes to onSuccess on a 2xx status; any other status
     * or an exception goes to onError. The callbacks run on the worker thread.
     */
    public static void get(final String url, final OnRequestCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                String errorMsg = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    int status = conn.getResponseCode();
                    if (status >= 200 && status < 300) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int count;
                        while ((count = is.read(buffer)) != -1) {
                            body.write(buffer, 0, count);
                        }
                        is.close();
                        response = body.toString("utf-8");
                    } else {
                        errorMsg = "HTTP status " + status;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "get " + url + " failed: " + e);
                    errorMsg = e.getMessage();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Outside the try, so that a callback that throws is not also told onError.
                if (response != null) {
                    callBack.onSuccess(response);
                } else {
                    callBack.onError(errorMsg);
                }
            }
        }).start();
    }
}

package com.calnenix.score.basketballscore;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the score API, one request at a time. After makeServiceCall the status and the
 * error body's reason code and message of that request can be read.
 */
public class HttpHandler {
    private static final String TAG = HttpHandler.class.getSimpleName();

    private static final String CHARSET_NAME = "UTF-8";
    private static final int TIMEOUT = 15000;

    private int statusCode;
    private int reasonCode;
    private String messageForDeveloper;

    /**
     * GET sends param as the query string, other methods as a form body. A non-empty token goes
     * as a Bearer authorization. Returns the body of a 2xx answer, otherwise null; with no
     * connection at all the status stays 0.
     */
    public String makeServiceCall(String reqUrl, String method, String param, String token) {
        statusCode = 0;
        reasonCode = 0;
        messageForDeveloper = null;

        HttpURLConnection conn = null;
        try {
            boolean isGet = "GET".equals(method);
            if (isGet && !TextUtils.isEmpty(param)) {
                reqUrl = reqUrl + "?" + param;
            }
            conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (!isGet) {
                byte[] body = (param == null ? "" : param).getBytes(CHARSET_NAME);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET_NAME);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }

            statusCode = conn.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                return read(conn.getInputStream());
            }
            readError(conn.getErrorStream());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 0 when the error body had no reasonCode or could not be read.
     */
    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * null when the error body had no messageForDeveloper or could not be read.
     */
    public String getMessageForDeveloper() {
        return messageForDeveloper;
    }

    private void readError(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            JSONObject error = new JSONObject(read(in));
            reasonCode = error.optInt("reasonCode");
            if (error.has("messageForDeveloper")) {
                messageForDeveloper = error.optString("messageForDeveloper");
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Error body: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        try {
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        return out.toString(CHARSET_NAME);
    }
}

/*
 * Sends blocking GET, POST and PUT requests and returns each outcome as a string rather than an
 * exception. openConnection2 builds each connection with 10-second timeouts, optional headers and
 * a UTF-8 body, records it in mHttpUrlConnection, and readResponse turns the reply into text. The
 * do* methods run those helpers on a fresh thread each and hand the result to an
 * OnResponseCallback on that thread. Failures come back as an empty string, one of the
 * HTTP_RESPONSE_* markers, RESPONSE_ACCESSTOKEN_TIMEOUT for a POST or PUT answered with 400, or,
 * for GET, a JSON object with resultCode and resultDesc. httpCancelRequest disconnects the last
 * opened connection and records it in mCancelledConnection, so the waiting thread can report a
 * cancel.
 */
package com.huawei.ahdp.utils;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.huawei.ahdp.HwHdpApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 功能描述: http相关方法
 */
public class HttpMethod {
    private static final String TAG = "HttpMethod";

    private static final String METHOD_POST = "POST";

    /**
     * Serves as both the connect and read timeout in milliseconds, and also as the total retry
     * window of the GET loops, which pause 200 ms between attempts.
     */
    private static final int HTTP_TIMEOUT = 10000;

    /**
     * Limits only logging: after the tenth SSL or I/O failure in one GET call, retries go on but
     * stop writing error lines.
     */
    private static final int MAX_REPEAT_EXCEPTION = 10;

    /**
     * Marker strings returned in place of a body or placed in the GET failure JSON, so a result
     * can be compared against them to tell failure kinds apart.
     */
    public static final String HTTP_RESPONSE_TIMEOUT = "time_out";
    public static final String HTTP_RESPONSE_EXCEPTION = "IOException";
    public static final String HTTP_RESPONSE_CANCEL = "http_cancel";
    public static final String HTTP_RESPONSE_SSL_ERROR = "ssl_error";
    /**
     * Returned as is by every POST and PUT helper whenever the status is 400, without reading the
     * error body.
     */
    public static final String RESPONSE_ACCESSTOKEN_TIMEOUT = "responseCode:400";

    /**
     * Overwritten by openConnection2 from whichever request thread ran last, so only the most
     * recently opened connection can be reached for cancelling.
     */
    private static volatile HttpURLConnection mHttpUrlConnection;

    /**
     * The connection httpCancelRequest disconnected; its request answers HTTP_RESPONSE_CANCEL.
     */
    private static volatile HttpURLConnection mCancelledConnection;

    /**
     * Captured once at class load and set on every HTTPS connection, so hostname checks use the
     * platform verifier while the default socket factory is replaced.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * 功能描述: Http请求处理结果回调方法
     */
    @Keep
    public interface OnResponseCallback<T> {
        /**
         * <功能描述> 处理请求返回结果
         *
         * @param response body
         */
        void onResponse(T response);
    }

    /**
     * Returns the body with every line followed by "\n". A non-200 status is only logged. Any
     * IOException, including from getInputStream on an error status, is logged and thrown to the
     * caller.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;
        String line;
        StringBuilder result = new StringBuilder();
        try {
            if (connection.getResponseCode() != 0 && connection.getResponseCode() != 200) {
                Log.w(TAG, "Https response code: " + connection.getResponseCode());
            }
            inputReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputReader);
            // readLine drops line terminators and each line gets "\n" back, so a body "a\r\nb" is
            // returned as "a\nb\n" and an empty body as "".
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line).append("\n");
            }
        } catch (IOException e1) {
            Log.e(TAG, "Get response str exception: " + e1.getMessage());
            throw e1;
        } finally {
            // Closing the BufferedReader also closes the wrapped reader, so the second close below
            // has nothing left to do.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e2) {
                Log.e(TAG, "Close response IOException: " + e2.getMessage());
            }

            try {
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e3) {
                Log.e(TAG, "Close input stream IOException: " + e3.getMessage());
            }
        }
        return result.toString();
    }

    /**
     * <功能描述> Http的get请求
     * - get方法
     *
     * @param url                请求url
     * @param onResponseCallback 返回回调
     */
    @Keep
    public static void doGetMethod(final String url, final OnResponseCallback<String> onResponseCallback) {
        // Each call starts its own thread; the callback runs on that worker thread and receives
        // whatever get returns, including "" and the JSON failure text.
        new Thread(() -> {
            String response = HttpMethod.get(url);
            if (onResponseCallback != null) {
                onResponseCallback.onResponse(response);
            }
        }).start();
    }

    /**
     * <功能描述> Http的get请求
     *
     * @param url                请求url
     * @param onResponseCallback 返回回调
     */
    public static void doGetVerifyCodeMethod(final String url,
                                             final OnResponseCallback<InputStream> onResponseCallback) {
        // The stream is closed in finally as soon as the callback returns, so the callback must
        // consume it before returning; a failed download passes null, and an exception from the
        // callback is only logged.
        new Thread(() -> {
            InputStream response = null;
            try {
                response = HttpMethod.getVerifyCode(url);
                if (onResponseCallback != null) {
                    onResponseCallback.onResponse(response);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
            } finally {
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (IOException e1) {
                    Log.e(TAG, "Exception: " + e1.getMessage());
                }
            }

        }).start();
    }

    /**
     * <功能描述> Http的post请求
     *
     * @param url                请求url
     * @param body               body内容
     * @param onResponseCallback 返回回调
     */
    @Keep
    public static void doPostMethod(final String url, final String body,
                                    final OnResponseCallback<String> onResponseCallback) {
        // Goes through the two-argument post, which adds the JSON Accept and Content-type headers.
        new Thread(() -> {
            String response = HttpMethod.post(url, body);
            if (onResponseCallback != null) {
                onResponseCallback.onResponse(response);
            }
        }).start();
    }

    /**
     * <功能描述> http的put请求
     *
     * @param url                请求url
     * @param params             请求参数
     * @param body               body内容
     * @param onResponseCallback 返回回调
     */
    @Keep
    public static void doPutMethod(final String url, final String body,
                                   final HashMap<String, String> params,
                                   final OnResponseCallback<String> onResponseCallback) {
        new Thread(() -> {
            // put takes params before body, the reverse of this method's parameter order.
            String response = HttpMethod.put(url, params, body);
            if (onResponseCallback != null) {
                onResponseCallback.onResponse(response);
            }
        }).start();
    }

    /**
     * <功能描述> 处理http Get请求
     * @param url 请求url
     * @return 返回字符串
     */
    public static String get(String url) {
        // A null or empty URL returns "" without opening any connection.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int repeatCnt = 0;
        String responseDesc = "";
        long startTime = System.currentTimeMillis();
        int responseStatusCode = 0;
        // Each pass opens a fresh connection; success returns the body at once, while a failure
        // either ends the loop or waits 200 ms and retries until 10 seconds have passed since
        // startTime.
        while (true) {
            HttpURLConnection connection = openConnection2(url, "GET", null, null);
            if (connection == null) {
                // A connection that cannot be built ends the call with "" and no retry.
                return "";
            }
            try {
                // Saved before reading because getInputStream fails on an error status; the status
                // read here lets the failure JSON report a 404.
                responseStatusCode = connection.getResponseCode();
                String getUrl = "/services/monitor/monitorStatus";
                // URLs containing the monitor-status path are not logged on every call.
                if (url != null && !url.contains(getUrl)) {
                    Log.i(TAG, "GET url=" + url + ", getStatusCode=" + responseStatusCode);
                }
                return readResponse(connection);
            } catch (SocketTimeoutException e) {
                // Timeouts do not count toward repeatCnt and fall through to the cancel and
                // deadline checks below.
                responseDesc = HTTP_RESPONSE_TIMEOUT;
                Log.e(TAG, "get SocketTimeoutException: connect timeout!");
            } catch (SSLException e) {
                repeatCnt++;
                if (repeatCnt <= MAX_REPEAT_EXCEPTION) {
                    Log.e(TAG, "get SSLException: " + e.getMessage());
                }
                // A disconnect from httpCancelRequest surfaces as an exception here, so comparing
                // this connection with mCancelledConnection decides between cancel and SSL error.
                responseDesc = connection == mCancelledConnection ? HTTP_RESPONSE_CANCEL : HTTP_RESPONSE_SSL_ERROR;
                String API_MONITOR_SERVER_INFOS = "/services/api/monitor/getServerInfos";
                // Only URLs containing the server-info path keep retrying after an SSL or I/O
                // error; any other URL leaves the loop after its first such failure.
                if (url != null && !url.contains(API_MONITOR_SERVER_INFOS)) {
                    break;
                }
            } catch (IOException e) {
                repeatCnt++;
                if (repeatCnt <= MAX_REPEAT_EXCEPTION) {
                    Log.e(TAG, "get IOException: " + e.getMessage());
                }
                responseDesc = connection == mCancelledConnection ? HTTP_RESPONSE_CANCEL : HTTP_RESPONSE_EXCEPTION;
                String API_MONITOR_SERVER_INFOS = "/services/api/monitor/getServerInfos";
                if (url != null && !url.contains(API_MONITOR_SERVER_INFOS)) {
                    break;
                }
            }
            // Also catches a cancel that surfaced as a timeout, which would otherwise be retried.
            if (connection == mCancelledConnection) {
                responseDesc = HTTP_RESPONSE_CANCEL;
                break;
            }
            if (System.currentTimeMillis() - startTime < HTTP_TIMEOUT) {
                try {
                    // An interrupt during the pause is swallowed and the loop goes on until the
                    // deadline.
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    // default Exception, NOOP
                }
            } else {
                Log.e(TAG, "Failed to connect to " + url);
                break;
            }
        }
        try {
            JSONObject response = new JSONObject();
            // resultCode is 404 only when the last status read was 404, otherwise -1; for example
            // a 404 on an ordinary URL gives {"resultCode":404,"resultDesc":"IOException"},
            // because getInputStream throws on that status.
            if (responseStatusCode == 404) {
                response.put("resultCode", responseStatusCode);
            } else {
                response.put("resultCode", -1);
            }
            response.put("resultDesc", responseDesc);
            return response.toString();
        } catch (JSONException jsonE) {
            Log.i(TAG, "GET " + url + " failed! resultDesc: " + responseDesc);
            return "";
        }
    }

    /**
     * <功能描述> 处理http Get验证码请求
     *
     * @param url 请求url
     * @return 返回字符串
     */
    public static InputStream getVerifyCode(String url) {
        int responseStatusCode;
        HttpURLConnection connection = openConnection2(url, "GET", null, null);
        if (connection == null) {
            return null;
        } else {
            try {
                responseStatusCode = connection.getResponseCode();
                Log.i(TAG, "get url=" + url + ", getStatusCode=" + responseStatusCode);
                // Only a 2xx status hands back the live response stream, which the caller then
                // owns and must close; any other status or I/O error gives null, with no retry.
                if (200 <= responseStatusCode &&
                        responseStatusCode < 300) {
                    return connection.getInputStream();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

        }
        return null;
    }

    /**
     * Builds the request and, for POST or PUT with a body, already writes the body, so callers
     * only read the response; returns null when the URL is malformed, the method name is rejected
     * or opening fails.
     */
    private static HttpURLConnection openConnection2(String urlStr, String method, HashMap<String, String> headers,
                                                     String body) {
        HttpURLConnection connection;

        try {
            SSLSocketFactory sslSocketFactory;
            sslSocketFactory = SSLSocketFactoryEx.getInstance(HwHdpApplication
                    .getInstance().getApplication());
            // Installed as the process-wide default on each call, so it applies to every HTTPS
            // connection opened afterwards, not only these.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
            }
            // An unaccepted method name throws ProtocolException, caught below, and the result is
            // null.
            connection.setRequestMethod(method);
            connection.setConnectTimeout(HTTP_TIMEOUT);
            connection.setReadTimeout(HTTP_TIMEOUT);
            // POST always enables output; POST and PUT write a non-null body, and for GET the body
            // argument is ignored.
            if (METHOD_POST.equalsIgnoreCase(method)) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
            }
            // Entries with a null key or null value are skipped rather than sent.
            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    if (key != null && headers.get(key) != null) {
                        connection.setRequestProperty(key, headers.get(key));
                    }
                }
            }
            if ((METHOD_POST.equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) && body != null) {
                connection.setDoOutput(true);
                byte[] sendbuff = body.getBytes(StandardCharsets.UTF_8);
                OutputStream o = null;
                try {
                    // getOutputStream connects, so the request is already sent when the caller
                    // asks for the status.
                    o = connection.getOutputStream();
                    o.write(sendbuff);
                } catch (IOException e) {
                    // A write failure is only logged; the connection is still returned, and the
                    // caller goes on to read a response from it.
                    Log.e(TAG, "Output stream write Exception: " + e.getMessage());
                } finally {
                    try {
                        if (o != null) {
                            o.close();
                        }
                    } catch (IOException e1) {
                        Log.e(TAG, "Close output stream exception: " + e1.getMessage());
                    }
                }
            }
            // Recorded only after the body is written, so a cancel issued during the write reaches
            // the previous connection, not this one.
            mHttpUrlConnection = connection;
            return connection;
        } catch (ProtocolException protocolE) {
            Log.e(TAG, protocolE.getMessage());
        } catch (MalformedURLException malformE) {
            Log.e(TAG, malformE.getMessage());
        } catch (UnsupportedEncodingException unsupportedE) {
            Log.e(TAG, unsupportedE.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        return null;
    }

    /**
     * 断开http连接
     */
    @Keep
    public static synchronized void httpCancelRequest() {
        // Disconnecting makes a blocked read on that connection fail, which the requesting thread
        // reports as HTTP_RESPONSE_CANCEL.
        if (mHttpUrlConnection != null) {
            // Marked before disconnecting so that, when the blocked read fails, the request thread
            // already finds its connection equal to mCancelledConnection.
            mCancelledConnection = mHttpUrlConnection;
            mHttpUrlConnection.disconnect();
            // Cleared so a repeated cancel does nothing until another connection is opened.
            mHttpUrlConnection = null;
        }
    }

    /**
     * <功能描述> http post请求
     *
     * @param url          请求url
     * @param params       请求参数
     * @param requestBody  body内容
     * @return 返回字符串
     */
    public static String post(String url, HashMap<String, String> params,
                                    String requestBody) {
        // No retry and no default headers: only the entries in params are sent as request headers.
        HttpURLConnection conn = openConnection2(url, "POST", params, requestBody);
        if (conn == null) {
            return "";
        }
        try {
            if (conn.getResponseCode() == 400) {
                return RESPONSE_ACCESSTOKEN_TIMEOUT;
            }
            return readResponse(conn);
        } catch (IOException e) {
            Log.e(TAG, "post: " + e.getMessage());
            // A cancelled connection gives HTTP_RESPONSE_CANCEL; any other I/O failure, including
            // an error status other than 400, gives "".
            return conn == mCancelledConnection ? HTTP_RESPONSE_CANCEL : "";
        }
    }

    /**
     * <功能描述> 处理http put请求
     *
     * @param url          请求url
     * @param params       请求参数
     * @param requestBody  body内容
     * @return 返回字符串
     */
    public static String put(String url, HashMap<String, String> params, String requestBody) {
        HttpURLConnection conn = openConnection2(url, "PUT", params, requestBody);
        if (conn == null) {
            return "";
        }
        try {
            if (conn.getResponseCode() == 400) {
                return RESPONSE_ACCESSTOKEN_TIMEOUT;
            }
            return readResponse(conn);
        } catch (IOException e) {
            Log.e(TAG, "put: " + e.getMessage());
            // Unlike post, a cancelled PUT also returns "" rather than HTTP_RESPONSE_CANCEL.
            return "";
        }
    }

    /**
     * <功能描述> Http的get请求
     *
     * @param url                  请求url
     * @param body                 body内容
     * @param getParams            请求参数
     * @param onResponseCallback   返回回调
     */
    @Keep
    public static void doGetMethod(final String url, final String body,
                                   final HashMap<String, String> getParams,
                                   final OnResponseCallback<String> onResponseCallback) {
        new Thread(() -> {
            // This variant has no empty-URL check and sends getParams as request headers; the body
            // is ignored by openConnection2 for GET.
            String response = HttpMethod.get(url, getParams, body);
            if (onResponseCallback != null) {
                onResponseCallback.onResponse(response);
            }
        }).start();
    }

    /**
     * <功能描述> Http的post请求
     *
     * @param url                  请求url
     * @param postParams           请求参数
     * @param onResponseCallback   返回回调
     */
    @Keep
    public static void doPostMethod(final String url, final String body,
                                    final HashMap<String, String> postParams,
                                    final OnResponseCallback<String> onResponseCallback) {
        new Thread(() -> {
            // Sends only the headers in postParams, with no JSON headers added.
            String response = HttpMethod.post(url, postParams, body);
            if (onResponseCallback != null) {
                onResponseCallback.onResponse(response);
            }
        }).start();
    }

    /**
     * <功能描述> Http post请求
     *
     * @param url          请求url
     * @param requestBody  body内容
     * @return 返回字符串
     */
    public static String post(String url, String requestBody) {
        // Both headers declare and request JSON; callers needing other headers use the
        // three-argument post.
        HashMap<String, String> params = new HashMap<String, String>();
        String destHeader = "Accept";
        String contentType = "Content-type";
        params.put(destHeader, "application/json");
        params.put(contentType, "application/json");
        HttpURLConnection conn = openConnection2(url, "POST", params, requestBody);
        if (conn == null) {
            return "";
        }
        // The map is local and its entries are already set on the connection, so clearing it does
        // not change the request.
        params.clear();
        try {
            int getStatusCode = conn.getResponseCode();
            Log.i(TAG, "POST url=" + url + ", getStatusCode=" + getStatusCode);
            if (getStatusCode == 400) {
                return RESPONSE_ACCESSTOKEN_TIMEOUT;
            }
            return readResponse(conn);
        } catch (IOException e) {
            Log.e(TAG, "post: " + e.getMessage());
            return conn == mCancelledConnection ? HTTP_RESPONSE_CANCEL : "";
        }
    }

    /**
     * <功能描述> 处理http Get请求
     *
     * @param url          请求url
     * @param params       请求参数
     * @param requestBody  body内容
     * @return 返回字符串
     */
    public static String get(String url, HashMap<String, String> params, String requestBody) {
        // Same retry loop as get(url), except that every SSL or I/O error retries within the
        // 10-second window whatever the URL, and the cancel marker is set only by the check after
        // the catches.
        int repeatCnt = 0;
        String responseDesc = "";
        long startTime = System.currentTimeMillis();
        int responseStatusCode = 0;
        while (true) {
            HttpURLConnection conn = openConnection2(url, "GET", params, requestBody);
            if (conn == null) {
                return "";
            }
            try {
                responseStatusCode = conn.getResponseCode();
                return readResponse(conn);
            } catch (SocketTimeoutException e) {
                responseDesc = HTTP_RESPONSE_TIMEOUT;
                Log.e(TAG, "get SocketTimeoutException: connect timeout!");
            } catch (SSLException e) {
                repeatCnt++;
                if (repeatCnt <= MAX_REPEAT_EXCEPTION) {
                    Log.e(TAG, "get SSLException: " + e.getMessage());
                }
                responseDesc = HTTP_RESPONSE_SSL_ERROR;
            } catch (IOException e) {
                repeatCnt++;
                if (repeatCnt <= MAX_REPEAT_EXCEPTION) {
                    Log.e(TAG, "get IOException: " + e.getMessage());
                }
                responseDesc = HTTP_RESPONSE_EXCEPTION;
            }
            if (conn == mCancelledConnection) {
                responseDesc = HTTP_RESPONSE_CANCEL;
                break;
            }
            if (System.currentTimeMillis() - startTime < HTTP_TIMEOUT) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    // default Exception, NOOP
                }
            } else {
                Log.e(TAG, "Failed to connect to " + url);
                break;
            }
        }
        try {
            JSONObject response = new JSONObject();
            if (responseStatusCode == 404) {
                response.put("resultCode", responseStatusCode);
            } else {
                response.put("resultCode", -1);
            }
            response.put("resultDesc", responseDesc);
            return response.toString();
        } catch (JSONException jsonE) {
            Log.i(TAG, "GET " + url + " failed! resultDesc: " + responseDesc);
            return "";
        }
    }

}

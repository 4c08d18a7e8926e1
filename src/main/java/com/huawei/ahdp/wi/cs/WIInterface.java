/*
 * Wraps the WI server's REST endpoints for login, password change, desktop and app lists, app and
 * VM logon, VM stop and reboot, favorites, icons, session lookup, server, auth and policy
 * configuration, and verify codes. Most methods build a URL from the server address plus a JSON
 * body, hand it to HttpMethod, parse the reply with JsonHelper into a response type and pass it to
 * an OnResultCallback; getVmList and the listener form of loginWi also notify the static
 * WIInterfaceListener. A successful login stores the server token in the static mTokenId, which
 * the desktop and app calls then put in their bodies, so those calls only carry a token after a
 * login has completed. The static customFlag, when set, is added to each login body, and
 * createTransactionId stamps logon, logoff and reboot requests with a time-based ID.
 */
package com.huawei.ahdp.wi.cs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.JsonHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * This the class used for login the WI server.
 * 
 */
public class WIInterface
{
    public static final String TAG = "WIInterface";

    /**
     * JSON key under which appLogon and vmLogon send the caller's emergencyLogin value, added only
     * when that value is non-empty.
     */
    private static final String EMERGENCY_LOGIN = "isEmergencyLogin";

    /**
     * Day, hour, minute, second and millisecond give 11 digits, so the 5th at 14:30:12.345 formats
     * as "05143012345".
     */
    private static final String DATE_FORMAT = "ddHHmmssSSS";

    /**
     * Cap for createTransactionId's output: "TID-" (4) plus 11 timestamp digits plus "-" leaves
     * room for 15 hex characters of the name hash.
     */
    private static final int TRANSACTIONID_MAX_LEN = 31;

    /**
     * Token taken from the last accepted login reply (result 0 or 410408 in loginWi, 0 in
     * loginReget); it stays null until then and is sent as "tokenId" by the desktop and app calls.
     */
    private static String mTokenId;

    /**
     * rebootVm and shutDownVm keep their own count per report and do not use this field.
     */
    private static int mRetryCount = 0;

    /**
     * When non-empty, both loginWi forms and loginReget add it to the login body as "customFlag";
     * it is static, so one setting applies to all later logins.
     */
    public static String customFlag;

    /**
     * this is the listener that the caller of this class need implement
     * 
     */
    public interface WIInterfaceListener
    {

        /**
         * resultCode is 0 on success, -1 on failure, -10 on cancel and -2 on missing input.
         */
        void onLoginDone(LoginRSP loginRsp, int resultCode);

        /**
         * resultCode is -10 when the request was cancelled, otherwise 0.
         */
        void onGetVmlistDone(GetVMListRsp getVmListRsp, int resultCode);

    }

    /**
     * Single static listener shared by getVmList and the listener form of loginWi; setting a new
     * one replaces the old, and null means those calls only use their callbacks.
     */
    private static WIInterfaceListener listener;

    public final static String EMERGENCY_LOGIN_OK = "ok";

    /**
     * The cancel runs on a new thread, so this method returns at once; the request methods below
     * spot a cancelled request by finding HttpMethod.HTTP_RESPONSE_CANCEL in the reply.
     */
    public static void cancelRequest()
    {
        new Thread(() -> HttpMethod.httpCancelRequest()).start();
    }

    /**
     * Fetches server information with a GET and normalises the result: transport failures keep
     * their error code, and any other parsed reply is reported as success carrying the raw body.
     */
    public static void checkVersion(String address,
            OnResultCallback<GetServerInfoRsp> callback)
    {
        String url = address + "/services/api/monitor/getServerInfos";
        HttpMethod.doGetMethod(url, response ->
        {
            GetServerInfoRsp getServerInfoRsp = null;
            try
            {
                // A null parse result goes straight to the callback as null, before any result
                // code is examined.
                getServerInfoRsp = JsonHelper.parseObject(response,
                        GetServerInfoRsp.class);
                if (getServerInfoRsp == null)
                {
                    if (callback != null)
                    {
                        callback.onResult(null);
                    }
                }
                else
                {
                    String errorDesc = null;
                    // Reply descriptions that mark a real transport failure or a cancel; only
                    // these, paired with code -1 or 404, keep the reply's own error code.
                    String[] errors =
                    { "time_out", "ssl_error", "IOException", HttpMethod.HTTP_RESPONSE_CANCEL };
                    boolean bFlag = true;
                    // An error is passed through only when the code is -1 or 404 and the
                    // description is one of the transport errors or the cancel.
                    if (getServerInfoRsp.getResultCode() == -1
                            || getServerInfoRsp.getResultCode() == 404)
                    {
                        errorDesc = getServerInfoRsp.getResultDesc();
                        if (!TextUtils.isEmpty(errorDesc))
                        {
                            for (int i = 0; i < errors.length; i++)
                            {
                                if (errors[i].equals(errorDesc))
                                {
                                    bFlag = false;
                                    break;
                                }
                            }
                        }
                    }
                    // Example: a reply parsed with code 404 and description "Not Found" leaves
                    // bFlag true, so it reaches the callback with code 0 and the full raw body as
                    // its description; code -1 with "time_out" is passed through unchanged.
                    if (bFlag)
                    {
                        getServerInfoRsp.setResultCode(0);
                        getServerInfoRsp.setResultDesc(response);
                    }

                    if (callback != null)
                    {
                        callback.onResult(getServerInfoRsp);
                    }

                }
            }
            catch (JSONException e)
            {
                // getServerInfoRsp is only assigned when parsing returns, so if the parse itself
                // throws it is still null here and the callback receives null.
                if (getServerInfoRsp != null)
                {
                    getServerInfoRsp.setResultCode(-1);
                    getServerInfoRsp.setResultDesc(response);
                }
                Log.e(TAG, e.getMessage());
                if (callback != null)
                {
                    callback.onResult(getServerInfoRsp);
                }
            }
        });
    }

    /**
     * Reports true only when the monitor status reply contains the exact text "WIState":"ok"; a
     * null reply, any other state or different spacing around the colon gives false.
     */
    public static void checkWiState(String address,
            OnResultCallback<Boolean> callback)
    {
        String url = address + "/services/monitor/monitorStatus";
        if (!url.startsWith("https://") && !url.startsWith("http://"))
        {
            url = "https://" + url;
        }
        else if (!url.startsWith("https://") && url.startsWith("http://"))
        {
            url = "https://" + url.substring(7);
        }
        HttpMethod.doGetMethod(url, response ->
        {
            // This is a plain substring test, not a JSON parse, so the reply must carry the key
            // and value written exactly this way.
            boolean isWIStateOk = response != null
                    && response.contains("\"WIState\":\"ok\"");
            if (callback != null)
            {
                callback.onResult(isWIStateOk);
            }
        });
    }

    /**
     * Callback form of the login: posts the credentials, stores the returned token on result 0 or
     * 410408, and hands the parsed LoginRSP, or null, to the callback.
     */
    public static void loginWi(String address, String domain, String masterName,
            char[] passWord, String dymanicCode, String macAddress,
            String vcode, String clientType, int apiLevel, boolean isVerify,
            OnResultCallback<LoginRSP> callback)
    {
        // Missing address, user name or password yields a LoginRSP with result code -2 and no
        // request is sent; the domain, codes and MAC address may be absent.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(masterName)
                || passWord == null)
        {
            if (callback != null)
            {
                LoginRSP rsp = new LoginRSP();
                rsp.setResultCode(-2);
                callback.onResult(rsp);
            }
            return;
        }

        try
        {
            String url = address + "/services/api/auth/login";
            JSONObject json = new JSONObject();
            json.put("username", masterName.trim());
            // The domain is sent only for API level 2 and above and only when non-empty; older
            // servers get the user name alone.
            if (apiLevel > 1
                    && !TextUtils.isEmpty(domain))
            {
                json.put("domain", domain);
            }

            // The password char array is turned into a String and placed in the body as plain
            // text, unlike onChangeUserPwd and appLogon, which Base64-encode theirs.
            json.put("password", new String(passWord));

            if (!TextUtils.isEmpty(dymanicCode))
            {
                json.put("dymanicCode", dymanicCode);
            }

            if (!TextUtils.isEmpty(macAddress))
            {
                json.put("macAddress", macAddress);
            }

            Log.i(TAG, "hasvcode:" + isVerify);

            // With isVerify the code goes out as "vcode" with the MAC address as "sessionId",
            // matching the sessionId that verifyVcodeServlet sends when fetching the code;
            // otherwise the same code is sent as "verifyCode".
            if (isVerify)
            {
                if (!TextUtils.isEmpty(vcode))
                {
                    json.put("vcode", vcode);
                }
                if (!TextUtils.isEmpty(macAddress))
                {
                    json.put("sessionId", macAddress);
                }
            }
            else
            {
                if (!TextUtils.isEmpty(vcode))
                {
                    json.put("verifyCode", vcode);
                }
            }

            if (!TextUtils.isEmpty(clientType))
            {
                json.put("deviceType", clientType);
            }

            if (!TextUtils.isEmpty(customFlag))
            {
                json.put("customFlag", customFlag);
            }

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                LoginRSP rsp = null;
                // A cancelled request gives the callback null; this test also needs a non-null
                // callback, so with no callback a cancel reply falls through to the JSON parse.
                if (response != null && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL)
                        && callback != null)
                {
                    callback.onResult(null);
                    return;
                }
                try
                {
                    rsp = JsonHelper.parseObject(response, LoginRSP.class);

                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }

                // Both 0 and 410408 replace the stored token, so later desktop calls use the token
                // from a 410408 reply as well; any other code leaves the previous token in place.
                if (rsp != null && rsp.getResultCode() == 0)
                {
                    mTokenId = rsp.getTokenId();
                }
                else if (rsp != null && rsp.getResultCode() == 410408)
                {
                    mTokenId = rsp.getTokenId();
                }
                if (callback != null)
                {
                    callback.onResult(rsp);
                }
            });
        }
        catch (JSONException e)
        {
            // Only building the JSON body can throw here; the callback then gets a LoginRSP with
            // result -1 and no request is sent.
            if (callback != null)
            {
                LoginRSP rsp = new LoginRSP();
                rsp.setResultCode(-1);
                callback.onResult(rsp);
            }

        }

    }

    /**
     * Changes the user's password and reports an integer: 0 on success, the server's result code
     * on a parsed failure, and -1 for missing input, a cancel, an unparsable reply or a body build
     * error.
     */
    public static void onChangeUserPwd(String address, String domain,
            String masterName, String oldPassWord, String newPassWord,
            int apiLevel, OnResultCallback<Integer> callback,
            OnPwdCallback<String> pwdCallback)
    {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(masterName)
                || TextUtils.isEmpty(oldPassWord)
                || TextUtils.isEmpty(newPassWord))
        {
            if (callback != null)
            {
                callback.onResult(-1);
            }
            return;
        }
        JSONObject json;
        try
        {
            // Both passwords are UTF-8 encoded and Base64'd with NO_WRAP, so no line breaks enter
            // the JSON value.
            String oldPWD = Base64.encodeToString(
                    oldPassWord.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
            String newPWD = Base64.encodeToString(
                    newPassWord.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
            String url = address + "/services/api/auth/changePwd";
            json = new JSONObject();
            json.put("username", masterName);
            json.put("oldpwd", oldPWD);
            json.put("newpwd", newPWD);
            if (apiLevel > 1)
            {
                if (domain != null && domain.length() != 0)
                {
                    json.put("domain", domain);
                }
            }

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                // As in loginWi, the cancel test needs a non-null callback; without one a cancel
                // reply is parsed like any other.
                if (response != null && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL)
                        && callback != null)
                {
                    callback.onResult(-1);
                    return;
                }
                LoginRSP rsp = null;
                try
                {
                    rsp = JsonHelper.parseObject(response, LoginRSP.class);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onResponse: " + e.getMessage());
                }
                // On success the callback gets 0 first and only then is the new password handed to
                // pwdCallback; both steps run only when callback is non-null.
                if (rsp != null && rsp.getResultCode() == 0)
                {
                    if (callback != null)
                    {
                        callback.onResult(0);
                        pwdCallback.setPwd(newPassWord);
                    }
                }
                else if (rsp != null)
                {
                    // A parsed reply with a non-zero code passes that code through as it is, so
                    // callers see server codes alongside the local -1.
                    if (callback != null)
                        callback.onResult(rsp.getResultCode());
                }
                else
                {
                    if (callback != null)
                    {
                        callback.onResult(-1);
                    }
                }
            });
        }
        catch (JSONException e)
        {
            Log.w(TAG, "JSONException: " + e.getMessage());
            if (callback != null)
            {
                callback.onResult(-1);
            }
        }
    }

    /**
     * Loads the desktop list with the stored token and the client MAC, maps special replies to
     * local result codes, and reports the result to the listener and then to the callback.
     */
    public static void getVmList(String address, String clientMac,
            OnResultCallback<GetVMListRsp> callback)
    {
        if (TextUtils.isEmpty(address))
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/desktop/getVmList";
            JSONObject json = new JSONObject();
            // mTokenId is null before any login, in which case the "tokenId" key is left out of
            // the body rather than sent with a value.
            json.put("tokenId", mTokenId);
            json.put("clientMac", clientMac);

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                GetVMListRsp rsp = null;
                int errorType = 0; // 0: normal else -10

                // The checks run in order, so a reply containing the cancel text never reaches the
                // later tests; a cancel leaves rsp null and sets errorType to -10, and a null
                // reply falls to the JSON parse.
                if (response != null && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL))
                {
                    errorType = -10;
                }
                else if (response != null && response.equals("6033"))
                {
                    rsp = new GetVMListRsp();
                    rsp.setResultCode(6033);
                }
                else if (response != null && response.contains("time out"))
                {
                    // Any reply containing "time out" and an empty reply are both reported as
                    // result code 6031, while the exact body "6033" becomes 6033.
                    rsp = new GetVMListRsp();
                    rsp.setResultCode(6031);
                }
                else if (response != null && response.isEmpty())
                {
                    rsp = new GetVMListRsp();
                    rsp.setResultCode(6031);
                }
                else
                {
                    try
                    {
                        rsp = JsonHelper.parseObject(response,
                                GetVMListRsp.class);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }
                }
                // The listener is told first, with errorType 0 for every non-cancel outcome,
                // including a failed parse where rsp is null; the callback then gets the same rsp.
                if (listener != null)
                {
                    listener.onGetVmlistDone(rsp, errorType);
                }
                if (callback != null)
                {
                    callback.onResult(rsp);
                }
            });
        }
        catch (JSONException e)
        {
            // Only the body build can throw; the listener gets (null, 0) and the callback null, so
            // this case looks the same as an unparsable reply.
            Log.e(TAG, "getVmList, JSONException: " + e.getMessage());

            if (listener != null)
            {
                listener.onGetVmlistDone(null, 0);
            }
            if (callback != null)
            {
                callback.onResult(null);
            }

        }
    }

    /**
     * Uses the same getVmList endpoint, but "queryType" "1" and no client MAC select the app list;
     * the reply is parsed without the special-code handling or listener call that getVmList has.
     */
    public static void getAppList(String address,
            OnResultCallback<GetVMListRsp> callback)
    {
        if (TextUtils.isEmpty(address))
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/desktop/getVmList";
            JSONObject json = new JSONObject();
            json.put("tokenId", mTokenId);
            json.put("queryType", "1");

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                GetVMListRsp rsp = null;
                try
                {
                    rsp = JsonHelper.parseObject(response, GetVMListRsp.class);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onResponse: " + e.getMessage());
                }
                if (callback != null)
                {
                    callback.onResult(rsp);
                }
            });
        }
        catch (JSONException e)
        {
            Log.e(TAG, "getAppList: " + e.getMessage());

            if (callback != null)
            {
                callback.onResult(null);
            }
        }
    }

    /**
     * Asks the server to log off a session; the request is posted with no response handling, so
     * the outcome is never reported back.
     */
    public static void logoffSession(String address, String farmId,
            String sessionInfoId, Context context)
    {
        Log.i(TAG, "[LogoffSession] address:" + address + " farmId:" + farmId
                + " sessionInfoId: " + sessionInfoId);
        if (TextUtils.isEmpty(address))
        {
            return;
        }

        try
        {
            String url = address + "/services/api/desktop/logoffSessions";
            JSONObject json = new JSONObject();
            // With a null name the ID is just "TID-" plus the 11-digit timestamp, 15 characters,
            // with no hash part.
            String transactionId = createTransactionId(null);
            json.put("transactionId", transactionId);

            json.put("tokenId", mTokenId);
            json.put("farmId", farmId);
            // The single session ID string is sent under "sessionInfoIdList" as given, not wrapped
            // in a JSON array.
            json.put("sessionInfoIdList", sessionInfoId);
            HttpMethod.doPostMethod(url, json.toString(), null);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Logs in again to get a new token, then reloads the app and VM lists.
     * 
     * @param address
     * @param masterName
     * @param passWord
     * @param context
     * @param apiLevel
     */
    public static boolean reGetToken(String address, String masterName,
            char[] passWord, Context context, int apiLevel)
    {
        // loginReget waits for the login reply, so on success the new token is already stored
        // before the list requests below are sent.
        if (loginReget(context, address, null, masterName, passWord, null,
                apiLevel))
        {
            // Both reloads pass no callback; results reach the caller only through the static
            // listener, which getVmList notifies and getAppList does not.
            getAppList(address, null);
            getVmList(address, NetInfoUtils.getDeviceBindingIdentifier(context),
                    null);
            return true;
        }
        return false;
    }

    /**
     * Blocking login used to refresh the token: returns true and stores the token only when the
     * reply parses with result code 0.
     */
    public static boolean loginReget(Context context, String address,
            String domain, String masterName, char[] passWord,
            String dymanicCode, int apiLevel)
    {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(masterName)
                || passWord == null)
        {
            return false;
        }

        Log.i(TAG, "loginReget begin!");

        try
        {
            String url = address + "/services/api/auth/login";
            JSONObject json = new JSONObject();
            json.put("username", masterName.trim());
            if (apiLevel > 1)
            {
                if (domain != null && domain.length() != 0)
                {
                    json.put("domain", domain);
                }
            }
            json.put("password", new String(passWord));
            if (dymanicCode != null && dymanicCode.length() != 0)
            {
                json.put("dymanicCode", dymanicCode);
            }

            if (customFlag != null && customFlag.length() != 0)
            {
                json.put("customFlag", customFlag);
            }

            // HttpMethod.post returns the reply body directly, so this method waits for the
            // network round trip before it returns.
            String methodResponse = HttpMethod.post(url, json.toString());
            LoginRSP loginRSP = JsonHelper.parseObject(methodResponse,
                    LoginRSP.class);
            if (loginRSP == null)
            {
                return false;
            }
            int result = loginRSP.getResultCode();
            // Unlike loginWi, a 410408 reply is treated as failure here and leaves the stored
            // token unchanged.
            if (result == 0)
            {
                mTokenId = loginRSP.getTokenId();
                return true;
            }
            else
            {
                Log.w(TAG, "Response login exception, rsp.getResultCode()="
                        + result);
            }

        }
        catch (JSONException e)
        {
        }

        // Every failure ends here: a null parse, a non-zero code, or a JSONException from the body
        // or the parse, which is discarded without logging.
        return false;
    }

    /**
     * Fetches server information to read the mobile auto-login setting, passing the parsed reply
     * to the callback.
     */
    public static void getAutoLogin(String address,
            OnResultCallback<GetServerInfoRsp> callback)
    {
        Log.v(TAG, "getAutoLogin, address: " + address);
        String url = address + "/services/api/monitor/getServerInfos";
        HttpMethod.doGetMethod(url, response ->
        {
            GetServerInfoRsp serverInfo = null;
            try
            {
                serverInfo = JsonHelper.parseObject(response,
                        GetServerInfoRsp.class);
                // When the parse returns null the callback is never called; only a JSONException
                // makes it receive null.
                if (callback != null && serverInfo != null)
                {
                    Log.v(TAG, "getMethodResponse: " + response + " autologin: "
                            + serverInfo.getMobileAutoLogin());
                    callback.onResult(serverInfo);
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, e.getMessage());
                if (callback != null)
                {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Fetches the authentication configuration and leaves parsing, including the domain name list,
     * to parseAuthResult.
     */
    public static void getAuthConfig(String address,
            OnResultCallback<GetAuthInfoRsp> callback)
    {
        Log.v(TAG, "getAutoLogin, address: " + address);
        String url = address + "/services/api/auth/authConfig";
        HttpMethod.doGetMethod(url, response ->
        {
            Log.d(TAG, response);
            parseAuthResult(callback, response);
        });
    }

    /**
     * Parses the auth configuration and fills the formatted domain names from the raw domainNames
     * string, which may be a JSON array or a single name.
     */
    private static void parseAuthResult(
            OnResultCallback<GetAuthInfoRsp> callback, String result)
    {
        GetAuthInfoRsp loginInfo = null;
        try
        {

            loginInfo = JsonHelper.parseObject(result, GetAuthInfoRsp.class);
            // A string containing "[" is read as a JSON array: "[\"a\",\"b\"]" gives {"a","b"}; if
            // getDomainNames() returns null, contains throws and the catch below still hands over
            // the parsed object.
            if (loginInfo != null && loginInfo.getDomainNames().contains("["))
            {
                JSONArray arry = new JSONArray(loginInfo.getDomainNames());
                int len = arry.length();
                String[] domainName = new String[len];
                for (int i = 0; i < len; i++)
                {
                    domainName[i] = arry.getString(i);
                }
                loginInfo.setFormatDomainNames(domainName);
            }
            else if (loginInfo != null
                    && !TextUtils.isEmpty(loginInfo.getDomainNames()))
            {
                // A non-empty value without brackets becomes one entry, so "corp" gives {"corp"};
                // an empty string leaves the formatted names unset.
                String[] domainName =
                { loginInfo.getDomainNames() };
                loginInfo.setFormatDomainNames(domainName);
            }

            if (callback != null)
            {
                callback.onResult(loginInfo);
            }
        }
        catch (Exception e)
        {
            // Any exception, including a bad array, lands here; the callback receives loginInfo as
            // far as it got, which is null only if the parse itself failed.
            Log.e(TAG, e.getMessage());
            if (callback != null)
            {
                callback.onResult(loginInfo);
            }
        }
    }

    /**
     * Looks up the sessions of a user with the stored token; there is no input check, so an empty
     * address still produces a request.
     */
    public static void getSessionInfo(String address, String masterName,
            String domain, int apiLevel,
            OnResultCallback<SessionInfoRsp> callback)
    {
        try
        {
            String url = address + "/services/api/desktop/getSessionByUserName";
            JSONObject json = new JSONObject();
            json.put("tokenId", mTokenId);
            json.put("userName", masterName);
            if (apiLevel > 1)
            {
                if (domain != null && domain.length() != 0)
                {
                    json.put("domain", domain);
                }
            }
            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                SessionInfoRsp sessionInfoRsq = null;
                try
                {
                    sessionInfoRsq = JsonHelper.parseObject(response,
                            SessionInfoRsp.class);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onResponse: " + e.getMessage());
                }
                if (callback != null)
                {
                    callback.onResult(sessionInfoRsq);
                }
            });
        }
        catch (JSONException e)
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
        }
    }

    /**
     * Marks or unmarks an app as a favorite for the user and passes the parsed reply, or null, to
     * the callback.
     */
    public static void favoriteApp(String address, String masterId,
            String domain, AppModel appModel, boolean isFavorite,
            int apiLevel, OnResultCallback<FavorityRsp> callback)
    {
        if (TextUtils.isEmpty(address) || appModel == null)
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/desktop/dealFavoriteApp";
            JSONObject json = new JSONObject();
            json.put("tokenId", mTokenId);
            json.put("appId", appModel.getAppId());
            json.put("userName", masterId);
            if (apiLevel > 1)
            {
                if (domain != null && domain.length() != 0)
                {
                    json.put("domain", domain);
                }
            }
            // The server receives the boolean as 1 for favorite and 0 for not.
            json.put("favoriteFlag", isFavorite ? 1 : 0);
            json.put("farmId", appModel.getFarmId());
            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                FavorityRsp favorityRsp = null;
                try
                {
                    favorityRsp = JsonHelper.parseObject(response,
                            FavorityRsp.class);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onResponse: " + e.getMessage());
                }
                if (callback != null)
                {
                    callback.onResult(favorityRsp);
                }
            });
        }
        catch (JSONException e)
        {
            Log.e(TAG, "favoriteApp: " + e.getMessage());

            if (callback != null)
            {
                callback.onResult(null);
            }
        }
    }

    /**
     * Requests icons for the given apps; the app list is serialised by JsonHelper and the parsed
     * GetAppIconRsp, or null, goes to the callback.
     */
    public static void getAppIcon(String address, ArrayList<AppModel> appList,
            OnResultCallback<GetAppIconRsp> callback)
    {
        if (TextUtils.isEmpty(address) || appList == null)
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        String url = address + "/services/api/desktop/getAppIcon";
        String app = JsonHelper.toJSON(appList);
        // The body is assembled as text, so the token is quoted verbatim: with no login yet it is
        // sent as "tokenId":"null", and appList is inserted as JsonHelper produced it.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"tokenId\":\"");
        sb.append(mTokenId);
        sb.append("\",\"appList\":");
        sb.append(app);
        sb.append("}");
        HttpMethod.doPostMethod(url, sb.toString(), response ->
        {
            GetAppIconRsp getappIconRsp = null;
            try
            {
                getappIconRsp = JsonHelper.parseObject(response,
                        GetAppIconRsp.class);
            }
            catch (JSONException e)
            {
                Log.e(TAG, e.getMessage());
            }
            if (callback != null)
            {
                callback.onResult(getappIconRsp);
            }
        });
    }

    /**
     * Requests the logon information for launching an app, with the user's Base64 password and
     * optional client details, and maps cancel and 6033 replies to local codes.
     */
    public static void appLogon(String address, AppModel appModel,
            String userName, String domain, char[] passWord, String clientMac,
            String clientName, String clientIp, String clientVersion,
            String clientType, String emergencyLogin, int apiLevel,
            OnResultCallback<AppLogonRsp> callback)
    {
        if (TextUtils.isEmpty(address) || appModel == null)
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/desktop/getApploginInfo";
            JSONObject json = new JSONObject();
            JSONObject userInfoJson = new JSONObject();
            // A null password is sent as the Base64 of zero bytes, so the field is always present.
            byte[] passwordBytes = new byte[0];
            String encodedPassword;
            if (passWord != null)
            {
                passwordBytes = new String(passWord)
                        .getBytes(StandardCharsets.UTF_8);
            }
            // Base64.DEFAULT wraps long output and ends with a newline, so this value differs from
            // the NO_WRAP encoding used in onChangeUserPwd.
            encodedPassword = Base64.encodeToString(passwordBytes,
                    Base64.DEFAULT);
            // The transaction ID is derived from the unmodified user name, before the trim on the
            // next lines.
            String transactionId = createTransactionId(userName);
            json.put("transactionId", transactionId);
            json.put("tokenId", mTokenId);
            json.put("appId", appModel.getAppId());
            // userName is trimmed without a null check, so it must be non-null here; the user name
            // and password go in a nested "userInfo" object.
            userInfoJson.put("userName", userName.trim());
            if (apiLevel > 1)
            {
                if (domain != null && domain.length() != 0)
                {
                    // The domain goes in the outer body, not in userInfo, and only for API level 2
                    // and above.
                    json.put("domain", domain);
                }
            }
            userInfoJson.put("password", encodedPassword);
            json.put("userInfo", userInfoJson);
            json.put("resourcePoolId", appModel.getResourcePoolId());
            json.put("appGroupId", appModel.getAppGroupId());
            json.put("appType", appModel.getAppType());
            if (clientMac != null && clientMac.length() != 0)
            {
                json.put("clientMac", clientMac);
            }
            if (clientName != null && clientName.length() != 0)
            {
                json.put("clientName", clientName);
            }
            if (clientIp != null && clientIp.length() != 0)
            {
                json.put("clientIp", clientIp);
            }
            if (clientVersion != null && clientVersion.length() != 0)
            {
                json.put("clientVersion", clientVersion);
            }
            if (clientType != null && clientType.length() != 0)
            {
                json.put("clientType", clientType);
            }

            if (emergencyLogin != null && emergencyLogin.length() != 0)
            {
                json.put(EMERGENCY_LOGIN, emergencyLogin);
            }
            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                AppLogonRsp appLogonRsp = null;
                // A cancel reply becomes result -10 and the exact body "6033" becomes 6033;
                // anything else is parsed, and a failed parse gives the callback null.
                if (response != null && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL))
                {
                    appLogonRsp = new AppLogonRsp();
                    appLogonRsp.setResultCode(-10);
                }
                else if (response != null && response.equals("6033"))
                {
                    appLogonRsp = new AppLogonRsp();
                    appLogonRsp.setResultCode(6033);
                }
                else
                {
                    try
                    {
                        appLogonRsp = JsonHelper.parseObject(response,
                                AppLogonRsp.class);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                }
                if (callback != null)
                {
                    callback.onResult(appLogonRsp);
                }
            });
        }
        catch (JSONException e)
        {
            // A body build error is only logged; the callback is not called in this case.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

    }

    /**
     * Requests a logon to a desktop VM identified by the model's sid and dgId; the reply is mapped
     * and delivered like appLogon's.
     */
    public static void vmLogon(String address, VmModel vmModel,
            String masterName, String domain, char[] passWord,
            String clientMac, String clientName, String clientIp,
            String clientVersion, String clientType, String emergencyLogin,
            int apiLevel, OnResultCallback<VmLogonRsp> callback)
    {
        if (TextUtils.isEmpty(address) || vmModel == null)
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/desktop/loginVm";
            JSONObject json = new JSONObject();

            // masterName is used only to derive the transaction ID; no user name or password field
            // is added to this body.
            String transactionId = createTransactionId(masterName);
            json.put("transactionId", transactionId);

            json.put("tokenId", mTokenId);
            json.put("id", vmModel.getSid());
            json.put("dgId", vmModel.getDgId());

            if (apiLevel > 1)
            {
                if (!TextUtils.isEmpty(domain))
                {
                    json.put("domain", domain);
                }
            }

            if (!TextUtils.isEmpty(clientMac))
            {
                json.put("clientMac", clientMac);
            }
            if (!TextUtils.isEmpty(clientName))
            {
                json.put("clientName", clientName);
            }
            if (!TextUtils.isEmpty(clientIp))
            {
                json.put("clientIp", clientIp);
            }
            if (!TextUtils.isEmpty(clientVersion))
            {
                json.put("clientVersion", clientVersion);
            }
            if (!TextUtils.isEmpty(clientType))
            {
                json.put("clientType", clientType);
            }
            if (!TextUtils.isEmpty(emergencyLogin))
            {
                json.put(EMERGENCY_LOGIN, emergencyLogin);
            }

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                VmLogonRsp loginRsp = null;
                // Same classification as appLogon: cancel gives -10, exact "6033" gives 6033,
                // anything else is parsed and may yield null.
                if (response != null && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL))
                {
                    loginRsp = new VmLogonRsp();
                    loginRsp.setResultCode(-10);
                }
                else if (response != null && response.equals("6033"))
                {
                    loginRsp = new VmLogonRsp();
                    loginRsp.setResultCode(6033);
                }
                else
                {
                    try
                    {
                        loginRsp = JsonHelper.parseObject(response,
                                VmLogonRsp.class);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                }
                if (callback != null)
                {
                    callback.onResult(loginRsp);
                }
            });
        }
        catch (JSONException e)
        {
            // As in appLogon, the callback is skipped when the body cannot be built.
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Asks the server to stop the VM in vmModel, forced or not, and hands the parsed
     * StopUserVMRsp, or null, to the callback.
     */
    public static void stopUserVM(String address, String masterName,
            String domain, VmModel vmModel, boolean isForceStop, int apiLevel,
            OnResultCallback<StopUserVMRsp> callback)
    {
        if (TextUtils.isEmpty(address) || vmModel == null)
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/desktop/stopVm";
            JSONObject json = new JSONObject();
            json.put("tokenId", mTokenId);
            String sid = vmModel.getSid();
            // The domain sent comes from vmModel, not from the domain argument, and only for API
            // level 2 and above.
            String vmDomain = vmModel.getVmDomain();
            String groupId = vmModel.getGroupId();
            if (sid != null)
            {
                json.put("sid", sid);
            }
            json.put("userName", masterName);
            if (apiLevel > 1)
            {
                if (vmDomain != null)
                {
                    json.put("domain", vmDomain);
                }
            }
            if (groupId != null)
            {
                json.put("groupId", groupId);
            }
            // sid and groupId are omitted when null, while isForceStop is always sent as a JSON
            // boolean.
            json.put("isForceStop", isForceStop);
            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                StopUserVMRsp stopUserSeesionRsp = null;
                try
                {
                    stopUserSeesionRsp = JsonHelper.parseObject(response,
                            StopUserVMRsp.class);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onResponse: " + e.getMessage());
                }
                if (callback != null)
                {
                    callback.onResult(stopUserSeesionRsp);
                }
            });
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Asks the server to reboot the VM, with a transaction ID; body building and dispatch happen
     * while holding LOCK.
     */
    public static void rebootVM(String address, String masterName,
            String domain, VmModel vmModel, boolean isForceReboot,
            int apiLevel, OnResultCallback<RebootVmRsp> callback)
    {
        // Holding LOCK keeps two rebootVM calls from building and posting at the same moment; the
        // response lambda runs whenever HttpMethod delivers it.
        synchronized (LOCK)
        {
            if (TextUtils.isEmpty(address) || vmModel == null)
            {
                if (callback != null)
                {
                    callback.onResult(null);
                }
                return;
            }
            try
            {
                String url = address + "/services/api/desktop/rebootVm";
                JSONObject json = new JSONObject();
                String transactionId = createTransactionId(masterName);
                json.put("transactionId", transactionId);
                json.put("tokenId", mTokenId);
                String sid = vmModel.getSid();
                String vmDomain = vmModel.getVmDomain();
                String groupId = vmModel.getGroupId();
                if (sid != null)
                {
                    json.put("sid", sid);
                }

                json.put("userName", masterName);

                if (apiLevel > 1)
                {
                    if (vmDomain != null)
                    {
                        json.put("domain", vmDomain);
                    }
                }

                if (groupId != null)
                {
                    json.put("groupId", groupId);
                }
                json.put("isForceReboot", isForceReboot);
                HttpMethod.doPostMethod(url, json.toString(), response ->
                {
                    RebootVmRsp rebootRsp = null;
                    try
                    {
                        rebootRsp = JsonHelper.parseObject(response,
                                RebootVmRsp.class);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }
                    if (callback != null)
                    {
                        callback.onResult(rebootRsp);
                    }
                });
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Downloads the verify-code image and decodes it to a Bitmap for the callback.
     */
    public static void verifyCodeServlet(String address,
            OnResultCallback<Bitmap> callback)
    {
        String url = address + "/servlet/VerifyCodeServlet";
        HttpMethod.doGetVerifyCodeMethod(url, stream ->
        {
            if (stream != null)
            {
                // BitmapFactory.decodeStream returns null when the data is not a decodable image,
                // so the callback can get null even with a stream.
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (callback != null)
                {
                    callback.onResult(bitmap);
                }
            }
            else
            {
                if (callback != null)
                {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Requests a verify code for the given version and MAC address; missing address or MAC gives
     * the callback null without a request.
     */
    public static void verifyVcodeServlet(String address, String version,
            String macAddr, OnResultCallback<VerifyCodeRsp> callback)
    {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(macAddr))
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/auth/getVerifyCode";
            JSONObject json = new JSONObject();
            json.put("version", version);
            // The MAC address is the session key for the code; loginWi with isVerify sends the
            // same value as "sessionId" so the server can match them.
            json.put("sessionId", macAddr);

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                VerifyCodeRsp mVcodeRsp = null;
                try
                {
                    mVcodeRsp = JsonHelper.parseObject(response,
                            VerifyCodeRsp.class);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onResponse: " + e.getMessage());
                }
                if (callback != null)
                {
                    callback.onResult(mVcodeRsp);
                }
            });
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());

        }
    }

    /**
     * Serializes rebootVM calls.
     */
    private static final Object LOCK = new Object();

    /**
     * The token of the last login, which the desktop calls send.
     */
    public static String getTokenId()
    {
        return mTokenId;
    }

    /**
     * Set the listener
     * 
     * @param listenerIn
     *            the listener
     */
    public static void setListener(WIInterfaceListener listenerIn)
    {
        listener = listenerIn;
    }

    /**
     * Returns whichever listener was last set, or null.
     */
    public static WIInterfaceListener getListener()
    {
        return listener;
    }

    /**
     * Fetches the Android policy settings for a workspace, sending the workspace and request IDs
     * as headers.
     */
    public static void getPolicyInfos(String address, String workspaceId,
            OnResultCallback<GetPolicyInfosRsp> callback)
    {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");
        // The current time in milliseconds serves as the request ID, so two calls in the same
        // millisecond share an ID.
        headers.put("X-Request-Id", String.valueOf(System.currentTimeMillis()));
        headers.put("X-Endpoint", "workspaceAndroid");
        headers.put("X-Workspace-Id", workspaceId);
        // The query fixes the platform to ANDROID; the address is used as given, with no null or
        // scheme check.
        String url = address + "/services/api/monitor/getPolicyInfos?platform="
                + "ANDROID";
        HttpMethod.doGetMethod(url, null, headers, response ->
        {
            GetPolicyInfosRsp rsp = null;
            try
            {
                rsp = JsonHelper.parseObject(response,
                        GetPolicyInfosRsp.class);
            }
            catch (JSONException e)
            {
                Log.e(TAG, e.getMessage());
            }
            if (callback != null)
            {
                callback.onResult(rsp);
            }
        });
    }

    /**
     * Posts the caller's prebuilt body to the token update endpoint and returns the "newTokenId"
     * field; the result goes only to the callback and mTokenId is not changed.
     */
    public static void updateToken(String address, String parmsString,
            final OnResultCallback<String> callback)
    {
        String url = address + "/services/api/auth/updateToken";
        HttpMethod.doPostMethod(url, parmsString, response ->
        {
            try
            {
                JSONObject loginRSP = new JSONObject(response);
                // getString throws when the key is absent or the body is not JSON, so such replies
                // reach the callback as null.
                String newTokenId = loginRSP.getString("newTokenId");
                if (callback != null)
                {
                    callback.onResult(newTokenId);
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Update token exception: " + e.getMessage());
                if (callback != null)
                {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Listener form of the login: builds the same body as the callback form and reports through
     * onLoginDone, mapping outcomes to 0, -1, -2 and -10.
     */
    public static void loginWi(String address, String domain, String masterId,
            char[] passWord, String dymanicCode, String macAddress,
            String vcode, String clientType, int apiLevel, boolean isVerify)
    {
        // Missing input is reported as (null, -2) and nothing is sent; with no listener the call
        // ends silently.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(masterId)
                || passWord == null)
        {
            if (listener != null)
            {
                listener.onLoginDone(null, -2);
            }

            return;
        }
        try
        {
            String url = address + "/services/api/auth/login";
            JSONObject json = new JSONObject();
            json.put("username", masterId.trim());
            if (apiLevel > 1)
            {
                if (!TextUtils.isEmpty(domain))
                {
                    json.put("domain", domain);
                }
            }
            json.put("password", new String(passWord));
            if (!TextUtils.isEmpty(dymanicCode))
            {
                json.put("dymanicCode", dymanicCode);
            }
            if (!TextUtils.isEmpty(macAddress))
            {
                json.put("macAddress", macAddress);
            }

            Log.i(TAG, "hasvcode:" + isVerify);
            if (isVerify)
            {
                if (!TextUtils.isEmpty(vcode))
                {
                    json.put("vcode", vcode);
                }
                if (!TextUtils.isEmpty(macAddress))
                {
                    json.put("sessionId", macAddress);
                }
            }
            else
            {
                if (!TextUtils.isEmpty(vcode))
                {
                    json.put("verifyCode", vcode);
                }
            }

            if (!TextUtils.isEmpty(clientType))
            {
                json.put("deviceType", clientType);
            }

            if (!TextUtils.isEmpty(customFlag))
            {
                json.put("customFlag", customFlag);
            }

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                int loginResult = WIInterface.LOGIN_RESULT_FAILED;
                LoginRSP rsp = null;

                // The early return sits inside the listener check, so with no listener a cancel
                // reply is parsed like any other.
                if (response != null && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL))
                {
                    loginResult = WIInterface.LOGIN_RESULT_CANCEL;
                    if (listener != null)
                    {
                        listener.onLoginDone(null, loginResult);
                        return;
                    }
                }
                try
                {
                    rsp = JsonHelper.parseObject(response, LoginRSP.class);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }

                // Only result 0 is reported as success; 410408 stores the token yet is reported as
                // -1, and so is a null parse.
                if (rsp != null && rsp.getResultCode() == 0)
                {
                    loginResult = LOGIN_RESULT_OK;
                    mTokenId = rsp.getTokenId();
                    if (listener != null)
                    {
                        listener.onLoginDone(rsp, loginResult);
                    }
                }
                else if (rsp != null && rsp.getResultCode() == 410408)
                {
                    loginResult = LOGIN_RESULT_FAILED;
                    mTokenId = rsp.getTokenId();
                    if (listener != null)
                    {
                        listener.onLoginDone(rsp, loginResult);
                    }
                }
                else
                {
                    loginResult = LOGIN_RESULT_FAILED;
                    if (listener != null)
                    {
                        listener.onLoginDone(rsp, loginResult);
                    }
                }
            });
        }
        catch (JSONException e)
        {
            // A body build error reports (null, -1) without sending anything.
            if (listener != null)
            {
                listener.onLoginDone(null, -1);
            }
        }
    }

    /**
     * Local result codes given to onLoginDone by the listener form of loginWi.
     */
    private static final int LOGIN_RESULT_OK = 0;

    private static final int LOGIN_RESULT_CANCEL = -10;

    private static final int LOGIN_RESULT_FAILED = -1;

    /**
     * One-shot result hook used by the request methods; most pass null on missing input or a
     * failed parse.
     */
    public interface OnResultCallback<T>
    {
        void onResult(T t);
    }

    /**
     * Receives the new password after onChangeUserPwd succeeds.
     */
    public interface OnPwdCallback<T>
    {
        void setPwd(T t);
    }

    /**
     * Builds "TID-" plus the 11-digit timestamp, then, for a non-empty name, adds "-" and the
     * name's SHA-256 hex and cuts the result to 31 characters.
     */
    public static String createTransactionId(String masterName)
    {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        StringBuilder sb = new StringBuilder();
        sb.append("TID-");
        sb.append(sdf.format(date));
        String transactionId = sb.toString();

        // Example: 15 characters of prefix and time, plus "-" and 64 hex digits, make 80;
        // truncation keeps 31, i.e. the first 15 hex digits of the hash.
        if (masterName != null && !masterName.equals(""))
        {
            String masterIdHash = Sha256Hash(masterName);
            if (masterIdHash != null && !masterIdHash.equals(""))
            {
                transactionId = transactionId + "-" + masterIdHash;
            }
            // Without a hash the ID is 15 characters and never needs trimming, so this only
            // shortens IDs that carry a hash.
            if (transactionId.length() > TRANSACTIONID_MAX_LEN)
            {
                transactionId = transactionId.substring(0,
                        TRANSACTIONID_MAX_LEN);
            }
            Log.d(TAG, "TransactionId: " + transactionId);
        }
        return transactionId;
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 name, 64 characters, or null when the digest
     * cannot be created.
     */
    public static String Sha256Hash(String masterName)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            byte[] hashValue = md.digest(masterName.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hashValue)
            {
                // %02x on a byte prints its unsigned value in two digits, so 0x0f gives "0f" and
                // -1 gives "ff".
                sb.append(String.format("%1$02x", b));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            // Returning null makes createTransactionId fall back to the ID without a hash.
            Log.e(TAG, "Sha256 Hash exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Posts a reboot report with a caller-built body, retrying while the server answers
     * "responseCode:400"; nothing is returned to the caller.
     */
    public static void rebootVm(String address, String paramsString)
    {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(paramsString))
        {
            return;
        }
        final String url = address + "/services/api/desktop/rebootVm";
        HttpMethod.doPostMethod(url, paramsString,
                new HttpMethod.OnResponseCallback<String>()
                {
                    private int retryCount = 0;

                    @Override
                    public void onResponse(String response)
                    {
                        Log.v(TAG, "Report reboot response: " + response);
                        // retryCount belongs to this report alone. It is incremented
                        // before the checks, so the first response counts as 1.
                        ++retryCount;

                        // TextUtils.isEmpty is true for null as well, so a null reply is treated
                        // as success, just like an empty one.
                        if (TextUtils.isEmpty(response))
                        {
                            Log.v(TAG, "Report reboot success!");
                            retryCount = 0;
                        }
                        else if ("responseCode:400".equals(response))
                        {
                            // Only the exact body "responseCode:400" is retried. Any other body
                            // stops the chain. This allows six re-posts
                            // after the first request, seven requests in all.
                            if (retryCount < 7)
                            {
                                try
                                {
                                    // The half-second pause runs on whatever thread delivers the
                                    // response, before the same callback object is re-posted.
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.e(TAG, e.getMessage());
                                }
                                HttpMethod.doPostMethod(url, paramsString,
                                        this);
                            }
                        }
                    }
                });
    }

    /**
     * Posts a shutdown report to the stopVm endpoint with the same retry rule as rebootVm.
     */
    public static void shutDownVm(String address, String paramsString)
    {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(paramsString))
        {
            return;
        }
        final String url = address + "/services/api/desktop/stopVm";
        HttpMethod.doPostMethod(url, paramsString,
                new HttpMethod.OnResponseCallback<String>()
                {
                    private int retryCount = 0;

                    @Override
                    public void onResponse(String response)
                    {
                        Log.v(TAG, "Report shutDown response: " + response);
                        // retryCount belongs to this report alone, apart from any reboot
                        // report.
                        ++retryCount;

                        if (TextUtils.isEmpty(response))
                        {
                            Log.v(TAG, "Report shutDown success!");
                            retryCount = 0;
                        }
                        else if ("responseCode:400".equals(response))
                        {
                            // Only the exact body "responseCode:400" is retried, at most six
                            // re-posts. Other bodies end the chain.
                            if (retryCount < 7)
                            {
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.e(TAG, e.getMessage());
                                }
                                HttpMethod.doPostMethod(url, paramsString,
                                        this);
                            }
                        }
                    }
                });
    }

    /**
     * Same as the other getVmList but with the caller's token, so a token other than the stored
     * one can be used; mTokenId is neither read nor changed.
     */
    public static void getVmList(String address, String clientMac,
            String mTokenId2, OnResultCallback<GetVMListRsp> callback)
    {
        if (TextUtils.isEmpty(address))
        {
            if (callback != null)
            {
                callback.onResult(null);
            }
            return;
        }
        try
        {
            String url = address + "/services/api/desktop/getVmList";
            JSONObject json = new JSONObject();
            // A null mTokenId2 leaves "tokenId" out of the body, as with the stored token in the
            // other overload.
            json.put("tokenId", mTokenId2);
            json.put("clientMac", clientMac);

            HttpMethod.doPostMethod(url, json.toString(), response ->
            {
                GetVMListRsp rsp = null;
                int errorType = 0; // 0: normal else -10

                if (response != null && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL))
                {
                    errorType = -10;
                }
                else if (response != null && response.equals("6033"))
                {
                    rsp = new GetVMListRsp();
                    rsp.setResultCode(6033);
                }
                else if (response != null && response.contains("time out"))
                {
                    rsp = new GetVMListRsp();
                    rsp.setResultCode(6031);
                }
                else if (response != null && response.isEmpty())
                {
                    rsp = new GetVMListRsp();
                    rsp.setResultCode(6031);
                }
                else
                {
                    try
                    {
                        rsp = JsonHelper.parseObject(response,
                                GetVMListRsp.class);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }
                }
                if (listener != null)
                {
                    listener.onGetVmlistDone(rsp, errorType);
                }
                if (callback != null)
                {
                    callback.onResult(rsp);
                }
            });
        }
        catch (JSONException e)
        {
            Log.e(TAG, "getVmList, JSONException: " + e.getMessage());

            if (listener != null)
            {
                listener.onGetVmlistDone(null, 0);
            }
            if (callback != null)
            {
                callback.onResult(null);
            }

        }
    }
}

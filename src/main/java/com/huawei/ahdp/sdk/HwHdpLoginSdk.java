/*
 * Performs the blocking HTTP calls of a client session: two kinds of password login, a VM list
 * fetch, a VM login and a repeating token keep-alive. Each call builds a JSON body or headers,
 * passes them to HttpMethod with a callback, and waits on a one-count CountDownLatch for a fixed
 * time. The callback stores the parsed reply in a field that the method then returns. loginWi
 * stores the address and user name that loginVm and getVmList need, so it must run first.
 * loginWiV2 stores what keepAliveToken needs and starts its Timer.
 */
package com.huawei.ahdp.sdk;

import android.text.TextUtils;

import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.JsonHelper;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.LoginRspV2;
import com.huawei.ahdp.wi.cs.VmLogonRsp;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HwHdpLoginSdk {

    private static final String TAG = "HwHdpLoginSdk";
    private static final String PASSWORD = "password";

    /**
     * These are result codes placed on a reply object. REST_TIMEOUT is also compared as text
     * against the raw response, so a body of exactly "6033" is treated as a timeout.
     */
    private static final int REST_TIMEOUT = 6033;
    private static final int NET_WORK_PROXY_ERROR = -10;
    private static final int GET_VM_LIST_FAILED = 6031;

    /**
     * Reply fields are written inside the HTTP callbacks and read after the latch wait. The
     * countDown/await pair makes each callback's write visible to the waiting thread.
     */
    private LoginRSP loginRsp = null;
    private LoginRspV2 loginRspV2 = null;
    private GetVMListRsp vmListRsp = null;
    private VmLogonRsp vmLogonRsp = null;
    /**
     * accessAddress and userName are set only by loginWi, while keepAliveAddress and enterpriseId
     * are set only by loginWiV2.
     */
    private String accessAddress = null;
    private String keepAliveAddress = null;
    private String userName = null;
    private String enterpriseId = null;
    /**
     * Created by loginWiV2. Inside this class, only a later loginWiV2 call cancels it.
     */
    public Timer keepAliveTimer = null;

    /**
     * Needs the accessAddress stored by an earlier loginWi; without it, the method returns null
     * before sending any request.
     */
    public VmLogonRsp loginVm(VmModel vmModel, String tokenId, HdpClientInfo clientInfo) {
        if (TextUtils.isEmpty(accessAddress) || TextUtils.isEmpty(tokenId)
                || vmModel == null || clientInfo == null)
        {
            Log.e(TAG, "Login vm failed! The input parameter is invalid!");
            return null;
        }

        try{
            String loginVmUrl = accessAddress + "/services/api/desktop/loginVm";
            JSONObject  loginVmparams = new JSONObject();
            loginVmparams.put("transactionId", WIInterface.createTransactionId(userName));
            // The token argument is held encrypted and decrypted only for the request body; if
            // decrypt throws, the outer catch returns null.
            loginVmparams.put("tokenId", KmcEncrypter.decrypt(tokenId));
            loginVmparams.put("id", vmModel.getSid());
            loginVmparams.put("dgId", vmModel.getDgId());
            loginVmparams.put("clientName", "accessclient_android");
            loginVmparams.put("clientType", "ANDROID");

            // Optional client values are added only when non-empty, so the JSON has no such key at
            // all rather than an empty one.
            if (!TextUtils.isEmpty(clientInfo.getClientVersion())) {
                loginVmparams.put("clientVersion", clientInfo.getClientVersion());
            }
            if (!TextUtils.isEmpty(clientInfo.getClientIp())) {
                loginVmparams.put("clientIp", clientInfo.getClientIp());
            }
            if (!TextUtils.isEmpty(clientInfo.getClientMac())) {
                loginVmparams.put("clientMac", clientInfo.getClientMac());
            }

            CountDownLatch latch = new CountDownLatch(1);
            HttpMethod.doPostMethod(loginVmUrl, loginVmparams.toString(), response ->
            {
                // A cancelled request becomes result code -10, and a body equal to "6033" becomes
                // code 6033. Anything else, null included, goes to the JSON parser, and a parse
                // error leaves the reply null.
                if (null != response && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL)){
                    vmLogonRsp = new VmLogonRsp();
                    vmLogonRsp.setResultCode(NET_WORK_PROXY_ERROR);
                } else if (null != response && response.equals(String.valueOf(REST_TIMEOUT))) {
                    vmLogonRsp = new VmLogonRsp();
                    vmLogonRsp.setResultCode(REST_TIMEOUT);
                } else {
                    try {
                        vmLogonRsp = JsonHelper.parseObject(response, VmLogonRsp.class);
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception: " + e.toString());
                        vmLogonRsp = null;
                    }
                }
                latch.countDown();
            });
            // After 5000 ms without a callback, the method returns null, but a late callback can
            // still write vmLogonRsp afterwards.
            if(!latch.await(5000, TimeUnit.MILLISECONDS)){
                Log.w(TAG, "Login vm timeout, 5000ms");
                return null;
            }
        } catch (Exception e){
            Log.e(TAG, "Login vm exception: " + e.toString());
            return null;
        }

        return vmLogonRsp;
    }

    public LoginRspV2 getLoginRspV2() {
        return loginRspV2;
    }

    /**
     * Unlike loginVm, this does not check clientInfo; a null clientInfo throws at getClientMac
     * inside the try, and the method returns null.
     */
    public GetVMListRsp getVmList(String tokenId, HdpClientInfo clientInfo) {
        if (TextUtils.isEmpty(accessAddress) || TextUtils.isEmpty(tokenId)) {
            Log.e(TAG, "Get vm list failed! The input parameter is invalid!");
            return null;
        }

        try {
            String getVmlistUrl = accessAddress + "/services/api/desktop/getVmList";
            JSONObject getVmListParams = new JSONObject();
            getVmListParams.put("tokenId", KmcEncrypter.decrypt(tokenId));
            // clientMac is put without an emptiness check. org.json removes the key when the value
            // is null, so a null MAC leaves no clientMac field in the body.
            getVmListParams.put("clientMac", clientInfo.getClientMac());

            CountDownLatch latch = new CountDownLatch(1);
            HttpMethod.doPostMethod(getVmlistUrl, getVmListParams.toString(), response -> {
                // A cancel clears vmListRsp and still releases the latch, so the method returns
                // null.
                if (null != response && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL)) {
                    Log.e(TAG, "http cancel");
                    vmListRsp = null;
                } else if (null != response && response.equals(String.valueOf(REST_TIMEOUT))) {
                    vmListRsp = new GetVMListRsp();
                    vmListRsp.setResultCode(REST_TIMEOUT);
                } else if (null != response && response.contains("time out")) {
                    vmListRsp = new GetVMListRsp();
                    vmListRsp.setResultCode(GET_VM_LIST_FAILED);
                } else if (null != response && response.isEmpty()) {
                    vmListRsp = new GetVMListRsp();
                    vmListRsp.setResultCode(GET_VM_LIST_FAILED);
                } else {
                    try {
                        vmListRsp = JsonHelper.parseObject(response, GetVMListRsp.class);
                        // The raw body is kept next to the parsed object.
                        if (null != vmListRsp)
                        {
                            vmListRsp.setJsonRsp(response);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: "+e.toString());
                        vmListRsp = null;
                    }
                }
                latch.countDown();
            });
            // At 1000 ms, this is the shortest wait in the class; a slower reply makes the method
            // return null even if it arrives later.
            if(!latch.await(1000, TimeUnit.MILLISECONDS)){
                Log.w(TAG, "Get vm list timeout, 1000ms");
                return null;
            }
        } catch (Exception e){
            Log.e(TAG, "GetVmList exception: " + e.toString());
            return null;
        }

        return vmListRsp;
    }

    /**
     * Runs on the keep-alive Timer thread. The headers come from loginRspV2 and the enterpriseId
     * stored by loginWiV2. The URL uses the access address stored by loginWiV2. The response
     * body is ignored; only completion is awaited.
     */
    public void keepAliveToken(){
        Log.i(TAG, "keep Alive Token Start.");
        if (null == loginRspV2) {
            Log.w(TAG, "Keep alive token failed! mLoginRspV2 is null");
            return;
        }

        // The token is sent as loginRspV2 holds it, without the decrypt step that loginVm applies
        // to its token argument.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");
        headers.put("X-Endpoint", "AndroidSDK");
        headers.put("X-Workspace-Id", enterpriseId);
        headers.put("X-Project-Id", loginRspV2.getTenantId());
        headers.put("X-Username", loginRspV2.getUsername());
        headers.put("X-Access-Token", loginRspV2.getTokenId());

        // Passing the null check above means loginWiV2 has run at least far enough to set
        // keepAliveAddress and enterpriseId.
        String keepAliveTokenUrl = keepAliveAddress + "/v2/access/auth";

        CountDownLatch latch = new CountDownLatch(1);
        HttpMethod.doPutMethod(keepAliveTokenUrl, "", headers, response -> {
            // A cancelled request leaves the latch to run into the timeout.
            if (null != response && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL)){
                Log.e(TAG, "http cancel");
                return;
            }
            latch.countDown();
        });
        try {
            // The wait result only decides whether to log; the method ends the same way in both
            // cases, so a failed keep-alive does not stop the Timer.
            if(!latch.await(3000, TimeUnit.MILLISECONDS)){
                Log.w(TAG, "keep Alive Token timeout, 3000ms");
            }
        } catch (Exception e)
        {
            Log.e(TAG, "keep Alive Token exception: " + e.toString());
        }
        Log.i(TAG, "keep Alive Token End.");
    }

    /**
     * A null info throws before the try; a null clientInfo throws inside it, and the method
     * returns false.
     */
    public boolean loginWiV2(HdpLoginInfo info, HdpClientInfo clientInfo) {
        if (TextUtils.isEmpty(info.getAccessAddress()) || TextUtils.isEmpty(info.getUserName())
                || TextUtils.isEmpty(info.getEnterpriseID()) || info.getPasswd() == null) {
            Log.e(TAG, "Login wi failed! The input parameter is invalid!");
            return false;
        }

        try {
            // These are stored before the request is sent, so they change even when the login then
            // fails.
            this.enterpriseId = info.getEnterpriseID();
            this.keepAliveAddress = info.getAccessAddress();
            String loginUserName = info.getUserName();
            String wiLoginUrl = info.getAccessAddress() + "/v2/access/auth/by-password";
            JSONObject params = new JSONObject();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Content-type", "application/json");
            headers.put("X-Workspace-Id", info.getEnterpriseID());
            // The trimmed user name goes in a header, and the password char[] is turned into a
            // String for the JSON body.
            headers.put("X-Username", loginUserName.trim());
            params.put(PASSWORD, new String(info.getPasswd()));

            if (!TextUtils.isEmpty(clientInfo.getClientMac())) {
                params.put("mac_address", clientInfo.getClientMac());
            }

            CountDownLatch latch = new CountDownLatch(1);
            HttpMethod.doPostMethod(wiLoginUrl, params.toString(), headers, response -> {
                // A cancel returns without countDown, so the caller waits out the full 3000 ms and
                // returns false.
                if (null != response && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL)) {
                    return;
                }
                try {
                    // A successful parse replaces any earlier loginRspV2, and a JSONException
                    // clears it, so the null check below fails.
                    loginRspV2 = JsonHelper.parseObject(response, LoginRspV2.class);
                    if (null != loginRspV2) {
                        loginRspV2.setJsonRsp(response);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception: "+ e.toString());
                    loginRspV2 = null;
                }
                latch.countDown();
            });
            if (!latch.await(3000, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "LoginV2 WI timeout, 3000ms");
                return false;
            }
            if (loginRspV2 == null) {
                Log.e(TAG, "Login wi v2 failed! mLoginRspV2 is null");
                return false;
            }

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    keepAliveToken();
                }
            };
            // The old Timer is cancelled first so that a repeated login does not leave two
            // keep-alive threads running.
            if (keepAliveTimer != null) {
                keepAliveTimer.cancel();
            }
            keepAliveTimer = new Timer();
            // The first keep-alive runs after 1000 ms, and then one runs every 240*1000 = 240000
            // ms, which is four minutes, on the Timer's own thread.
            keepAliveTimer.schedule(task, 1000, 240*1000);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Login wi exception: " + e.toString());
            return false;
        }
    }

    /**
     * Uses the same input checks as loginWiV2 but returns the reply object, or null, instead of a
     * boolean, and stores accessAddress and userName for later loginVm and getVmList calls.
     */
    public LoginRSP loginWi(HdpLoginInfo info, HdpClientInfo clientInfo)
    {
        if (TextUtils.isEmpty(info.getAccessAddress()) || TextUtils.isEmpty(info.getUserName())
                || TextUtils.isEmpty(info.getEnterpriseID()) || info.getPasswd() == null)
        {
            Log.e(TAG, "Login wi failed! The input parameter is invalid!");
            return null;
        }

        try{
            userName = info.getUserName();
            accessAddress = info.getAccessAddress();
            // This request differs from loginWiV2: the user name goes in the body rather than a
            // header, and the MAC key is macAddress instead of mac_address.
            String wiLoginUrl = accessAddress + "/services/api/auth/login";
            JSONObject params = new JSONObject();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Content-type", "application/json");
            headers.put("X-Workspace-Id", info.getEnterpriseID());
            params.put("username", userName.trim());
            params.put(PASSWORD, new String(info.getPasswd()));

            if (!TextUtils.isEmpty(clientInfo.getClientMac())) {
                params.put("macAddress", clientInfo.getClientMac());
            }
            if (!TextUtils.isEmpty("android")) {
                params.put("deviceType", "android");
            }
            CountDownLatch latch = new CountDownLatch(1);
            HttpMethod.doPostMethod(wiLoginUrl, params.toString(), headers, response ->
            {
                // The field is cleared first, so a cancel leaves it null. The cancel also skips
                // countDown, so the caller times out after 3000 ms and gets null.
                loginRsp = null;

                if (null != response && response.contains(HttpMethod.HTTP_RESPONSE_CANCEL)){
                    return;
                } else if (null != response && response.equals(String.valueOf(REST_TIMEOUT))) {
                    loginRsp = new LoginRSP();
                    loginRsp.setResultCode(REST_TIMEOUT);
                }
                try {
                    loginRsp = JsonHelper.parseObject(response, LoginRSP.class);
                    if (null != loginRsp ) {
                        loginRsp.setJsonRsp(response);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception: "+e.toString());
                }
                latch.countDown();
            });
            // On timeout, null is returned even if the callback fills loginRsp later.
            if(!latch.await(3000, TimeUnit.MILLISECONDS)){
                Log.w(TAG, "Login WI timeout, 3000ms");
                return null;
            }
        } catch (Exception e)
        {
            Log.e(TAG, "Login wi exception: " + e.toString());
            return null;
        }

        return loginRsp;
    }
}

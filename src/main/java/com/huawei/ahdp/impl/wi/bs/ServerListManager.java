/*
 * Converts between the JSON server list used by the web page and the rows of a local store reached
 * through ServerListAdapter. Server URL, user name and password are encrypted with KmcEncrypter
 * before storage and decrypted when read, and passwords travel as Base64 inside the JSON. Each
 * public method opens the adapter, runs one query or change and closes it again. getServerListJson
 * also adds device data such as APN names, whether the WI address may be changed and the last user
 * record, and for that the context must be an Activity.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.wi.LoginUtil;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.VersionUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server information manager.
 *
 */
public class ServerListManager {
    private static final String TAG = "ServerListManager";

    /**
     * Cast to Activity in getServerListJson, so callers of that method must have passed an
     * Activity.
     */
    private Context context = null;

    private ServerListAdapter adapter = null;

    /**
     * Constructor.
     *
     * @param appContext the activity
     */
    public ServerListManager(final Context appContext) {
        context = appContext;
        adapter = new ServerListAdapter(appContext);
    }

    /**
     * Delete a data item of the corresponding ID.
     *
     * @param jsonId serverInfo json
     *
     * @return the delete result
     */
    public boolean deleteServer(final String jsonId) {
        if (adapter == null) {
            return false;
        }

        // Expects an object such as {"serverId":"12"}, which deletes row 12; bad JSON, a missing
        // key or a non-numeric id is caught below and yields false.
        try {
            JSONObject jsonServerId = new JSONObject(jsonId);
            String strId = jsonServerId.getString("serverId");
            int nId = Integer.parseInt(strId);

            adapter.open();
            boolean rtn = adapter.deleteById(nId);
            adapter.close();

            return rtn;
        } catch (Exception e) {
            Log.e(TAG, "delete one server failed, exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Obtain the data record of the corresponding ID.
     *
     * @param uid web user id
     *
     * @return the login info, or null
     */
    public UserLoginInfo getUserLoginInfo(final int uid) {
        Log.i(TAG, "begin get data by id: " + uid);
        if (adapter == null) {
            return null;
        }

        Cursor cursor = null;
        // Yields null when no row matches uid or any step throws; otherwise the first matching row
        // is read, with URL, user name and password decrypted.
        try {
            adapter.open();

            cursor = adapter.queryById(uid);
            if (cursor == null) {
                adapter.close();
                return null;
            }

            if (!cursor.moveToFirst()) {
                cursor.close();
                adapter.close();
                return null;
            }

            UserLoginInfo rtn = new UserLoginInfo();
            Log.i(TAG, "mCursor.getCount(): " + cursor.getCount());
            if (cursor.getCount() > 0) {
                rtn.keyId = uid;
                rtn.serverName = cursor.getString(cursor
                         .getColumnIndex("servername"));
                rtn.serverUrl = KmcEncrypter.decrypt(cursor.getString(cursor
                         .getColumnIndex("serverurl")));
                rtn.userName = KmcEncrypter.decrypt(cursor.getString(cursor
                         .getColumnIndex("username")));
                rtn.password = KmcEncrypter.decrypt(cursor.getString(cursor
                         .getColumnIndex("userpassword")));
                rtn.rememberPassword = cursor.getInt(cursor
                         .getColumnIndex("userrememberpassword"));
                rtn.domainName = cursor.getString(cursor
                         .getColumnIndex("domain"));
                rtn.ignoreCert = cursor.getInt(cursor
                        .getColumnIndex("ignorecert"));
                rtn.companyId = cursor.getString(cursor
                        .getColumnIndex("companyId"));
                cursor.close();
                adapter.close();
                return rtn;
            }
        } catch (Exception e) {
            Log.e(TAG, "Get data by id failed! Exception: " + e.getMessage());
            adapter.close();
        } finally {
            // Closes the cursor on every path out of the try, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Obtain all data records.
     *
     * @param clientVersion Client Version
     *
     * @return the server list as a JSON string, or null if there is none
     */
    public String getServerListJson(final String clientVersion) {
        // An empty string when there is no adapter but null when the store has no rows, so callers
        // receive different values for these two cases.
        if (adapter == null) {
            return "";
        }
        adapter.open();
        Cursor cursor = adapter.queryAll();
        if (cursor == null) {
            // no server list info
            adapter.close();
            return null;
        }

        if (!cursor.moveToFirst()) {
            // no server list info
            cursor.close();
            adapter.close();
            return null;
        }

        JSONObject serverList = new JSONObject();
        JSONArray servers = new JSONArray();
        String strServerId = "";
        String strServerName = "";
        String strDomain = "";
        String strServerUrl = "";
        String strUserName = "";
        String strPasswd = "";
        int ignoreCert = 0;
        String strApnSetting = "";
        String strCompanyId = "";
        Log.i(TAG, "mCursor.getCount(): " + cursor.getCount());
        int autoLogin = 0;
        int compareRst = 0;
        // If compareVersion throws, compareRst stays 0 and the user name and password below are
        // left out.
        try {
            compareRst = VersionUtils.compareVersion(clientVersion, "23.5.30");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Reads exactly getCount rows starting from the first, advancing with moveToNext at the
        // end of each pass.
        for (int i = 0; i < cursor.getCount(); i++) {
            JSONObject serverInfo = new JSONObject();

            strServerId = cursor.getString(cursor.getColumnIndex(
                    "_id"));

            strServerName = cursor.getString(cursor.getColumnIndex(
                    "servername"));

            strServerUrl = cursor.getString(cursor.getColumnIndex(
                    "serverurl"));
            strServerUrl = KmcEncrypter.decrypt(strServerUrl);

            strUserName = cursor.getString(cursor
                    .getColumnIndex("username"));
            strUserName = KmcEncrypter.decrypt(strUserName);

            strPasswd = cursor.getString(cursor
                    .getColumnIndex("userpassword"));
            strPasswd = KmcEncrypter.decrypt(strPasswd);

            // The decrypted password is sent as Base64 with the DEFAULT flag, which appends a line
            // break: "abc" becomes "YWJj\n". setServerList decodes it with the same flag.
            byte[] passwordBytes = strPasswd.getBytes(StandardCharsets.UTF_8);
            passwordBytes = Base64.encode(passwordBytes, 0);
            strPasswd = new String(passwordBytes);


            autoLogin = cursor.getInt(cursor
                    .getColumnIndex("userrememberpassword"));

            strDomain = cursor.getString(cursor
                    .getColumnIndex("domain"));

            ignoreCert = cursor.getInt(cursor
                    .getColumnIndex("ignorecert"));
            strApnSetting = cursor.getString(cursor.
                    getColumnIndex("apn_settings"));
            // The companyId column may be absent; getColumnIndex then returns -1 and an empty
            // string is sent instead.
            int companyIdIdx = cursor.getColumnIndex("companyId");
            strCompanyId = (companyIdIdx != -1) ? cursor.getString(companyIdIdx) : "";
            try {
                serverInfo.put("serverId", strServerId);
                serverInfo.put("serverName", strServerName);
                serverInfo.put("domain", strDomain);
                serverInfo.put("serverUrl", strServerUrl);
                serverInfo.put("autoLogin", autoLogin);
                serverInfo.put("ignoreCert", ignoreCert);
                serverInfo.put("apn", strApnSetting);
                serverInfo.put("companyId", strCompanyId);
                // Only clients older than 23.5.30 receive the user name and password.
                if (compareRst < 0) {
                    serverInfo.put("userName", strUserName);
                    serverInfo.put("passwd", strPasswd);
                }
            } catch (JSONException e) {
                Log.i(TAG, "Add server node failed! Exception: " + e.getMessage());
            }

            servers.put(serverInfo);
            cursor.moveToNext();
        }

        try {
            // Top-level keys are serversList, apnList (comma-joined, on API 26 and later, and only
            // when the APN list is non-null), isWiAddressUnModifiable and recordId.
            serverList.put("serversList", servers);
            ApnManager apnManager = new ApnManager((Activity)context);
            if (Build.VERSION.SDK_INT >= 26) { // Build.VERSION_CODES.O
                List<String> apn = apnManager.getApnList();
                if (apn != null) {
                    serverList.put("apnList", String.join(",", apn));
                }
            }
            // True only when the USER_SETTING_CANMODIFY_WIADDR setting is 0.
            boolean isWiAddressUnModifiable = HDPSettings.get(context,
                    HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR) == 0;
            int recordId = LoginUtil.GetLastUser((Activity)context);
            serverList.put("isWiAddressUnModifiable", isWiAddressUnModifiable);
            serverList.put("recordId", recordId);
        } catch (JSONException e) {
            Log.i(TAG, "Add serverList failed! Exception: " + e.getMessage());
        }
        cursor.close();
        adapter.close();
        Log.i(TAG, "Get server info success!");

        String strMsg = serverList.toString();

        return strMsg;
    }

    /**
     * Update record.
     *
     * @param jsonServerList server Info in json string.
     *
     * @return set server list result.
     */
    public boolean setServerList(final String jsonServerList) {
        if (TextUtils.isEmpty(jsonServerList)) {
            Log.w(TAG, "Set server list failed! jsonServerList is empty");
            return false;
        }

        String strName = "";
        String strUrl = "";
        String strUserName = "";
        String strPwd = "";
        String strDomain = "";
        String strApn = "";
        String strCompanyId = "";
        int nRemember = 0;
        int nIgnoreCert = -1;

        try {
            // Only the first element of serversList is read. A missing serverId becomes -1 and
            // inserts a new row, while any other id updates that row. serverUrl is required, so
            // its absence throws here and the method returns false.
            JSONObject jsonServerInfo = new JSONObject(jsonServerList);
            JSONObject jsonServer = jsonServerInfo
                    .getJSONArray("serversList")
                    .getJSONObject(0);

            int nId = jsonServer.optInt("serverId", -1);
            strName = jsonServer.optString("serverName");
            strUrl = jsonServer.getString("serverUrl");
            strDomain = jsonServer.optString("domain");
            strUserName = jsonServer.optString("userName");
            strPwd = jsonServer.optString("password");
            nRemember = jsonServer.optInt("autoLogin", 0);
            // ignoreCert defaults to -1 and autoLogin to 0 when the page omits them.
            nIgnoreCert = jsonServer.optInt("ignoreCert", -1);
            strApn = jsonServer.optString("apn");
            strCompanyId = jsonServer.optString("companyId");
            strUrl = KmcEncrypter.encrypt(strUrl);
            strUserName = KmcEncrypter.encrypt(strUserName);
            // The incoming password is Base64 under the key "password", unlike the "passwd" key
            // written by getServerListJson. It is decoded, made into a String with the platform
            // charset and then encrypted, so "YWJj" is stored as the encryption of "abc".
            byte[] passwordBytes = Base64.decode(strPwd, 0);
            String password = new String(passwordBytes);
            strPwd = KmcEncrypter.encrypt(password);
            int nRet;
            adapter.open();
            if (nId == -1) {
                // No id given, add a new record
                nRet = adapter.insert(strName, strUrl, strUserName, strPwd,
                        nRemember, strDomain, nIgnoreCert, strApn, strCompanyId);
            } else {
                // Update the record with this id
                nRet = adapter.updateById(nId, strName, strUrl, strUserName, strPwd,
                        nRemember, strDomain, nIgnoreCert, strApn, strCompanyId);
            }

            adapter.close();

            // A negative result from insert or updateById counts as failure; zero or more is
            // success.
            if (nRet < 0) {
                Log.w(TAG, "Set server list failed, ret=" + nRet);
                return false;
            }
        } catch (JSONException e) {
            Log.i(TAG, "Set server list exception: " + e.getMessage());
            return false;
        }

        return true;
    }
}

/*
 * Holds the state for the privacy-statement flow in a lazily created singleton whose public fields
 * (context, baseUrl, uuid, dataManager, privacyInterface) must be set before its methods run. It
 * builds the result that tells the UI whether and how to show the privacy dialog. It also tracks
 * which user under which group signed which statement, using the group list kept by the data
 * manager. Sign records are read, edited in memory and written back whole through
 * saveSignGroupInfoList, and signatures are posted to the server separately.
 */
package com.huawei.ahdp.impl.wi.privacy;

import android.content.Context;

import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyManager implements IPrivacyManager
{
    public PrivacyInterface privacyInterface;

    public PrivacyDataManager dataManager;

    public String baseUrl;

    public String uuid;

    public String username;

    public Context context;

    public String appName;

    public static volatile PrivacyManager instance;

    /**
     * Result telling the caller not to show the privacy dialog; every other field is null.
     */
    public static PrivacyObject.PrivacyResult emptyResult()
    {
        return new PrivacyObject.PrivacyResult(false, null, null, null, null, null);
    }

    /**
     * Single instance
     *
     * @return Single instance
     */
    public static PrivacyManager getInstance()
    {
        // Double-checked locking: the volatile field lets this unsynchronized check see a fully
        // built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if (instance == null)
        {
            synchronized (PrivacyManager.class)
            {
                if (instance == null)
                {
                    instance = new PrivacyManager();
                }
            }
        }
        return instance;
    }

    public final String getWorkspaceUrl(PrivacyObject.ExtendsInfoRsp extendsInfoRsp)
    {
        // Plain concatenation with no separator, so baseUrl must already end where the workspace
        // id should follow; e.g. "base/" + "ws1" gives "base/ws1".
        return baseUrl + extendsInfoRsp.workspaceId;
    }

    public final PrivacyObject.PrivacyResult createPrivacyResult(String username, String statementId,
        PrivacyObject.ExtendsInfoRsp extendsInfoRsp)
    {
        // The dialog type is always FIRST_PRIVACY here, and the URL is a local policy page chosen
        // by whether the network region is judged to be China.
        PrivacyObject.PrivacyDialogType dialogType = PrivacyObject.PrivacyDialogType.FIRST_PRIVACY;
        boolean isChina = CommonUtils.isChinaByNetwork(context);
        String privacyUrl = PolicyConfigHelper.getLocalPrivacyUrl(context, isChina);
        return new PrivacyObject.PrivacyResult(true, dialogType, privacyUrl, username, statementId,
            extendsInfoRsp);
    }

    /**
     * True when no other user has a sign record: there are no groups, or there is exactly one
     * group named baseUrl that holds no users or only this username. E.g. one group "A" with
     * [bob]: ("A","bob") is true, ("A","ann") is false, and any second group makes the result
     * false.
     */
    public final boolean isOnlyUser(String baseUrl, String username)
    {
        List<PrivacyObject.SignGroupInfo> groupInfoList = dataManager.getSignGroupInfoList();
        if (groupInfoList.isEmpty())
        {
            return true;
        }
        if (groupInfoList.size() == 1 && groupInfoList.get(0).groupName.equals(baseUrl))
        {
            List<PrivacyObject.SignUserInfo> userInfos = groupInfoList.get(0).signUserInfoList;
            if (userInfos == null || userInfos.isEmpty())
            {
                return true;
            }
            else if (userInfos.size() == 1)
            {
                if (userInfos.get(0).username.equals(username))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records that username in groupName signed statementId, with findSignUserInfo choosing the
     * branch. A missing user is appended, and a new group is created if no group has that name. An
     * existing user has its entry replaced. The whole list is saved after each change.
     */
    public final void saveSignInfo(String groupName, String username, String statementId)
    {
        PrivacyObject.SignUserInfo userInfo = dataManager.findSignUserInfo(groupName, username);
        if (userInfo == null)
        {
            // Add the user to its group, creating the group when it does not exist yet.
            PrivacyObject.SignUserInfo newUserInfo = new PrivacyObject.SignUserInfo(username, statementId);
            List<PrivacyObject.SignGroupInfo> groupInfoList = dataManager.getSignGroupInfoList();
            for (PrivacyObject.SignGroupInfo groupInfo : groupInfoList)
            {
                if (!groupInfo.groupName.equals(groupName))
                {
                    continue;
                }
                // A group may be stored with no user list, so one is created before the duplicate
                // check and the append.
                if (groupInfo.signUserInfoList == null)
                {
                    groupInfo.signUserInfoList = new ArrayList<>();
                }
                for (PrivacyObject.SignUserInfo existingUserInfo : groupInfo.signUserInfoList)
                {
                    // Guards against a second entry for the same user in this group; the method
                    // returns without saving.
                    if (existingUserInfo.username.equals(newUserInfo.username))
                    {
                        Log.w("PrivacyDataManager", "groupName:" + groupInfo.groupName + ", username:"
                            + existingUserInfo.username + " already exists");
                        return;
                    }
                }
                groupInfo.signUserInfoList.add(newUserInfo);
                dataManager.saveSignGroupInfoList(groupInfoList);
                return;
            }
            // Reached only when no group carries this name.
            groupInfoList.add(new PrivacyObject.SignGroupInfo(groupName, Collections.singletonList(newUserInfo)));
            dataManager.saveSignGroupInfoList(groupInfoList);
        }
        else
        {
            // Replace the stored entry of this user in its group.
            PrivacyObject.SignUserInfo newUserInfo = new PrivacyObject.SignUserInfo(username, statementId);
            List<PrivacyObject.SignGroupInfo> groupInfoList = dataManager.getSignGroupInfoList();
            for (PrivacyObject.SignGroupInfo groupInfo : groupInfoList)
            {
                if (!groupInfo.groupName.equals(groupName))
                {
                    continue;
                }
                // If no entry in any matching group has this username, nothing is replaced or
                // saved.
                for (int i = 0; i < groupInfo.signUserInfoList.size(); i++)
                {
                    if (groupInfo.signUserInfoList.get(i).username.equals(newUserInfo.username))
                    {
                        groupInfo.signUserInfoList.set(i, newUserInfo);
                        dataManager.saveSignGroupInfoList(groupInfoList);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Posts a signature for statementId, using the workspace, project and user from extendsInfoRsp
     * as headers and the same token in both auth headers. The response is not examined here.
     */
    public final void signPrivacyStatement(String token, String statementId,
        PrivacyObject.ExtendsInfoRsp extendsInfoRsp)
    {
        PrivacyInterface privacyInterface = this.privacyInterface;
        // The request id is the current time in milliseconds, so two calls in the same millisecond
        // share an id.
        String requestId = String.valueOf(System.currentTimeMillis());
        String workspaceId = extendsInfoRsp.workspaceId;
        String projectId = extendsInfoRsp.projectId;
        String rspUsername = extendsInfoRsp.username;
        String uuid = this.uuid;
        HashMap<String, String> headers = new HashMap<>();
        PrivacyInterface.addJsonHeaders(headers);
        headers.put("X-Auth-Token", token);
        headers.put("X-Request-Id", requestId);
        headers.put("X-Workspace-Id", workspaceId);
        headers.put("X-Access-Token", token);
        headers.put("X-Project-Id", projectId);
        headers.put("X-Username", rspUsername);
        JSONObject body = new JSONObject();
        try
        {
            body.put("statement_id", statementId);
            body.put("uuid", uuid);
        }
        catch (JSONException e)
        {
            Log.e("PrivacyInterface", "signPrivacyStatement jsonBody error:" + e);
            return;
        }
        // The URL is built from the interface's baseUrl, not from this manager's own baseUrl
        // field.
        HttpMethod.post(privacyInterface.baseUrl + "/v2/access/privacy-statement/sign", headers,
            body.toString());
    }
}

/*
 * Persists, per group, which users have signed which privacy statement, as one JSON array string
 * under key sign_group_info_list in the sign_privacy_info preferences. Static methods convert
 * between the PrivacyObject types and JSON, e.g.
 * [{"groupName":"g","signUserInfoList":[{"username":"u","statementId":"s"}]}].
 * getSignGroupInfoList parses the whole stored list on each call and saveSignGroupInfoList
 * overwrites it, so an update is a read, modify and save sequence.
 */
package com.huawei.ahdp.impl.wi.privacy;

import android.content.SharedPreferences;

import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyDataManager implements IPrivacyDataManager {
	public final SharedPreferences preferences;

	public PrivacyDataManager(WIActivity wiActivity) {
		// Mode 0 is Context.MODE_PRIVATE.
		this.preferences = wiActivity.getSharedPreferences("sign_privacy_info", 0);
	}

	/**
	 * Each user element is reserialized and passed to jsonToSignUserInfo; a user missing a field
	 * is dropped, while a missing groupName or signUserInfoList makes the whole group null.
	 */
	public static PrivacyObject.SignGroupInfo jsonToSignGroupInfo(String str) {
		if (str == null || str.isEmpty()) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(str);
			String groupName = obj.getString("groupName");
			JSONArray userList = obj.getJSONArray("signUserInfoList");
			ArrayList<PrivacyObject.SignUserInfo> signUserList = new ArrayList<>();
			for (int i = 0; i < userList.length(); ++i) {
				JSONObject user = userList.getJSONObject(i);
				PrivacyObject.SignUserInfo signUserInfo = jsonToSignUserInfo(user.toString());
				if (signUserInfo != null) {
					signUserList.add(signUserInfo);
				}
			}
			return new PrivacyObject.SignGroupInfo(groupName, signUserList);
		} catch (JSONException e) {
			Log.e("PrivacyDataManager", "jsonToSignGroupInfo json error:" + e);
			return null;
		}
	}

	/**
	 * Returns null for null or empty input, and for JSON that lacks username or statementId.
	 */
	public static PrivacyObject.SignUserInfo jsonToSignUserInfo(String str) {

		if (str == null || str.isEmpty()) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(str);
			String username = obj.getString("username");
			String statementId = obj.getString("statementId");
			return new PrivacyObject.SignUserInfo(username, statementId);
		} catch (JSONException e) {
			Log.e("PrivacyDataManager", "jsonToSignUserInfo json error:" + e);
			return null;
		}

	}

	/**
	 * Users whose conversion fails are left out of signUserInfoList rather than aborting the whole
	 * group.
	 */
	public static String signGroupInfoToJson(PrivacyObject.SignGroupInfo signInfo) {
		try {
			JSONObject rootObj = new JSONObject();
			rootObj.put("groupName", signInfo.groupName);

			JSONArray userList = new JSONArray();
			for (PrivacyObject.SignUserInfo signUserInfo : signInfo.signUserInfoList) {
				String user = signUserInfoToJson(signUserInfo);
				if (user != null && !user.isEmpty()) {
					userList.put(new JSONObject(user));
				}
			}
			rootObj.put("signUserInfoList", userList);
			return rootObj.toString();
		} catch (JSONException e) {
			Log.e("PrivacyDataManager", "signGroupInfoToJson json error:" + e);
			return null;
		}
	}

	public static String signUserInfoToJson(PrivacyObject.SignUserInfo signInfo) {
		try {
			JSONObject rootObj = new JSONObject();
			rootObj.put("username", signInfo.username);
			rootObj.put("statementId", signInfo.statementId);
			return rootObj.toString();
		} catch (JSONException e) {
			Log.e("PrivacyDataManager", "signUserInfoToJson json error:" + e);
			return null;
		}
	}

	/**
	 * A missing or empty stored value gives an empty list, and groups that fail to convert are
	 * skipped. If parsing throws, the groups collected before that point are returned, which is
	 * none when the stored string is not an array.
	 */
	public final ArrayList<PrivacyObject.SignGroupInfo> getSignGroupInfoList() {
		String str = preferences.getString("sign_group_info_list", null);

		if (str == null || str.isEmpty()) {
			return new ArrayList<>();
		}

		ArrayList<PrivacyObject.SignGroupInfo> signGroupList = new ArrayList<>();
		if (str.isEmpty()) {
			return signGroupList;
		}

		try {

			JSONArray groupList = new JSONArray(str);
			for (int i = 0; i < groupList.length(); ++i) {
				JSONObject group = groupList.getJSONObject(i);
				PrivacyObject.SignGroupInfo signGroupInfo = jsonToSignGroupInfo(group.toString());
				if (signGroupInfo != null) {
					signGroupList.add(signGroupInfo);
				}
			}
		} catch (JSONException e) {
			Log.e("PrivacyDataManager", "jsonToSignGroupInfoList json error:" + e);
		}

		return signGroupList;
	}

	/**
	 * Checks every group named groupName in stored order and returns the first user whose username
	 * matches; returns null when none does, including for a null groupName.
	 */
	public final PrivacyObject.SignUserInfo findSignUserInfo(String groupName, String username) {
		for (PrivacyObject.SignGroupInfo signGroupInfos : getSignGroupInfoList()) {
			if (signGroupInfos.groupName.equals(groupName)) {
				for (PrivacyObject.SignUserInfo user : signGroupInfos.signUserInfoList) {
					if (user.username.equals(username)) {
						return user;
					}
				}

			}
		}

		return null;
	}

	/**
	 * If conversion throws, null is stored, which getSignGroupInfoList later reads as an empty
	 * list. apply() updates the in-memory preferences at once and writes to disk in the
	 * background.
	 */
	public final void saveSignGroupInfoList(ArrayList<PrivacyObject.SignGroupInfo> signGroupList) {
		String signGroupListJson = null;
		try {
			JSONArray groupList = new JSONArray();
			for (PrivacyObject.SignGroupInfo signGroupInfo : signGroupList) {
				String signGroup = signGroupInfoToJson(signGroupInfo);
				if (signGroup != null && !signGroup.isEmpty()) {
					groupList.put(new JSONObject(signGroup));
				}
			}
			signGroupListJson = groupList.toString();
		} catch (JSONException e) {
			Log.e("PrivacyDataManager", "signGroupInfoListToJson json error:" + e);
		}
		preferences.edit().putString("sign_group_info_list", signGroupListJson).apply();
	}
}

/*
 * Requests the latest privacy statement for a workspace over HTTP and turns the JSON reply into a
 * ShowPrivacyStatementRspV3 holding its id, validity flag and path, or null on an empty reply or a
 * parse failure.
 */
package com.huawei.ahdp.impl.wi.privacy;

import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyInterface implements IPrivacyInterface {
	public final String baseUrl;

	public PrivacyInterface(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Adds JSON Accept and Content-type headers, replacing any existing values for those keys.
	 */
	public static void addJsonHeaders(HashMap<String, String> headerMap) {
		headerMap.put("Accept", "application/json");
		headerMap.put("Content-type", "application/json");
	}

	// 获取隐私条款声明id,和是否生效
	public final PrivacyObject.ShowPrivacyStatementRspV3 getLatestPrivacyStatement(
			PrivacyObject.ShowPrivacyStatementReqHeader reqHeader) {
		HashMap<String, String> headers = new HashMap<>();
		addJsonHeaders(headers);
		headers.put("X-Workspace-Id", reqHeader.id);
		// The path is appended as is, so a baseUrl ending in a slash yields a double slash.
		String response = HttpMethod.get(baseUrl + "/v2/access/privacy-statement", headers, null);

		if (response == null || response.isEmpty()) {
			return null;
		}

		// A reply that is not a JSON object, or that lacks id, is_valid or path, returns null.
		try {
			JSONObject obj = new JSONObject(response);
			String id = obj.getString("id");
			// required field: parsing fails if it is missing
			obj.getString("tenant_id");
			boolean isValid = obj.getBoolean("is_valid");
			String path = obj.getString("path");

			PrivacyObject.ShowPrivacyStatementRspV3 rsp = new PrivacyObject.ShowPrivacyStatementRspV3();
			rsp.id = id;
			rsp.isValid = isValid;
			rsp.path = path;
			return rsp;
		} catch (JSONException e) {
			Log.e("PrivacyInterface", "getLatestPrivacyStatement json error:" + e);
			return null;
		}
	}
}

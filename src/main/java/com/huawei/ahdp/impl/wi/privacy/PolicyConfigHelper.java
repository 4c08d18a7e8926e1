/*
 * Maps a language code to a privacy-policy or user-agreement name, falling back to the "default"
 * entry, which names the English variant.
 */
package com.huawei.ahdp.impl.wi.privacy;

import android.content.Context;

import com.huawei.ahdp.model.HDPSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PolicyConfigHelper {
	public static final HashMap<String, String> privacyPolicyNames = new HashMap<>();
	public static final HashMap<String, String> userAgreementNames = new HashMap<>();

	static {
		privacyPolicyNames.put("zh", "PrivacyPolicyZh");
		privacyPolicyNames.put("es", "PrivacyPolicyEs");
		privacyPolicyNames.put("pt", "PrivacyPolicyPt");
		privacyPolicyNames.put("default", "PrivacyPolicyEn");

		userAgreementNames.put("zh", "UserAgreementZh");
		userAgreementNames.put("es", "UserAgreementEs");
		userAgreementNames.put("pt", "UserAgreementPt");
		userAgreementNames.put("default", "UserAgreementEn");
	}

	/**
	 * Forces "zh" when isChina, keeps "es" or "pt", and otherwise uses "en"; since there is no
	 * "en" key, French for example resolves to PrivacyPolicyEn, which is then looked up in
	 * UserConfigs.ini through HDPSettings.Assets.
	 */
	public static String getLocalPrivacyUrl(Context context, boolean isChina) {
		String locale = Locale.getDefault().getLanguage();
		if (isChina) {
			locale = "zh";
		} else if (!"es".equals(locale) && !"pt".equals(locale)) {
			locale = "en";
		}

		HashMap<String, String> policyMap = privacyPolicyNames;
		String fileName = policyMap.containsKey(locale)
				? policyMap.get(locale)
				: policyMap.get("default");
		return HDPSettings.Assets.getString(context, "UserConfigs.ini", fileName);
	}

	/**
	 * Unlike getLocalPrivacyUrl, the code is not normalized: any unmapped or null code, including
	 * "en", yields the default name.
	 */
	public static String getPolicyName(String languageCode, boolean isPrivacyPolicy) {
		Map<String, String> policyMap = null;
		if (isPrivacyPolicy) {
			policyMap = privacyPolicyNames;
		} else {
			policyMap = userAgreementNames;
		}

		return policyMap.containsKey(languageCode)
				? policyMap.get(languageCode)
				: policyMap.get("default");
	}
}

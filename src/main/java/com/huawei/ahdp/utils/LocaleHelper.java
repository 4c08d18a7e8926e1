package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The locale the app shows its texts in: the device locale, where German, Spanish, French,
 * Portuguese and Korean fall back to US English.
 */
public class LocaleHelper {
    private static final String[] ENGLISH_FALLBACK_LANGUAGES = {
        HdpInnerDefines.GERMAN_PRE, HdpInnerDefines.ESPANOL_PRE, HdpInnerDefines.FRENCH_PRE,
        HdpInnerDefines.PORTUGUESE_PRE, HdpInnerDefines.KOREAN_PRE
    };

    private LocaleHelper() {
    }

    /**
     * The locale of the device, whatever the app applies to itself.
     */
    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * The locale the app applies.
     */
    public static Locale getNewLocale() {
        return getSystemLocale();
    }

    public static boolean isUseEnglishLanguage(String language) {
        if (language == null) {
            return false;
        }
        for (String prefix : ENGLISH_FALLBACK_LANGUAGES) {
            if (language.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps a base context so that its resources follow the app's locale.
     */
    public static Context onAttach(Context context) {
        Locale locale = getNewLocale();
        if (isUseEnglishLanguage(locale.getLanguage())) {
            locale = Locale.US;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}

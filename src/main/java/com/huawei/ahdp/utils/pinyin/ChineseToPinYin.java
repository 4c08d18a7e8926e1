/*
 * Converts text to pinyin letters one character at a time, and offers a case-insensitive substring
 * test for search.
 */
package com.huawei.ahdp.utils.pinyin;

import com.huawei.ahdp.utils.Log;

import java.util.Locale;

public class ChineseToPinYin {
    /**
     * Chars above 128 go through PinyinCode, which returns the char itself when it has no entry;
     * other chars are copied. A null input yields an empty string.
     */
    public static String cn2Spell(String cn) {
        if (cn == null) {
            Log.w("ChineseToPinYin", "");
            return "";
        }
        StringBuilder spell = new StringBuilder();
        char[] arr = cn.toCharArray();

        for(int i = 0; i < arr.length; ++i) {
            if (arr[i] > 128) {
                spell.append(PinyinCode.toPinyin(arr[i]));
            } else {
                spell.append(arr[i]);
            }
        }

        return spell.toString();
    }

    /**
     * The lowercased, trimmed src must occur inside dst; either one being null gives false.
     */
    public static boolean cnMatch(String src, String dst) {
        boolean isCnMatch = false;
        if (dst != null && src != null) {
            String confirmWord = dst.toLowerCase(Locale.ROOT).trim();
            String searchWord = src.toLowerCase(Locale.ROOT).trim();
            isCnMatch = confirmWord.contains(searchWord);
        } else {
            Log.i("ChineseToPinYin", "The src or dst is null.");
        }

        return isCnMatch;
    }
}

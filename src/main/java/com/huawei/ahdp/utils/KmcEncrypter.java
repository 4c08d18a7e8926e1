/*
 * Wraps the native HdpPluginNatives encode and decode calls with Base64 text conversion, and sets
 * the directory the native side uses for key files. initEncrypter should run first: it stores that
 * directory in the static mAuthKeyPath, which updateBusinessKey later reads. The decode-based
 * methods differ only in what they return on empty input or failure.
 */
package com.huawei.ahdp.utils;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNatives;

import java.io.File;

@Keep
public class KmcEncrypter {
    private static final String TAG = "KmcEncrypter";

    public static String mAuthKeyPath = "";

    /**
     * True only when text is valid Base64 and the native decode returns non-null; empty text, a
     * null result or any exception, such as IllegalArgumentException from bad Base64 padding,
     * gives false.
     */
    public static boolean IsEncrypted(final String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        byte[] cipher;
        try {
            cipher = Base64.decode(text, Base64.DEFAULT);
            if (cipher == null) {
                return false;
            }
            String str = HdpPluginNatives.nHdpCbbDecode(cipher, cipher.length);
            if (null == str) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return false;
    }

    /**
     * Empty input gives an empty string, but a failed native decode or an exception returns the
     * input unchanged, so plain text comes back as is.
     */
    public static String decrypt(final String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        byte[] cipher;
        try {
            cipher = Base64.decode(text, Base64.DEFAULT);
            if (cipher == null) {
                return "";
            }
            String ret = HdpPluginNatives.nHdpCbbDecode(cipher, cipher.length);
            if (null == ret) {
                Log.e(TAG, "nHdpCbbDecode failed! cipherText.length: " + cipher.length);
                return text;
            } else {
                return ret;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return text;
    }

    /**
     * Null for empty input or an exception, but a null native result returns the input's own
     * characters.
     */
    public static char[] decryptPassWord(final String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        byte[] cipher;
        try {
            cipher = Base64.decode(text, Base64.DEFAULT);
            if (cipher == null) {
                return null;
            }
            String ret = HdpPluginNatives.nHdpCbbDecode(cipher, cipher.length);
            if (null == ret) {
                return text.toCharArray();
            } else {
                return ret.toCharArray();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
        }
        return null;
    }

    public static String encrypt(final String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        // The length passed is the UTF-16 char count of text; Base64.DEFAULT output wraps lines
        // and ends with a newline.
        byte[] resultBytes = HdpPluginNatives.nHdpCbbEncode(text, text.length());
        if (resultBytes == null) {
            return "";
        }

        return new String(Base64.encode(resultBytes, Base64.DEFAULT));
    }

    /**
     * A failed mkdirs is only logged; the path is still stored and passed to the native side.
     */
    public static void initEncrypter(final String appAbslPath) {
        mAuthKeyPath = appAbslPath + "/conf";
        File authKeyPathHandle = new File(mAuthKeyPath);
        if (!authKeyPathHandle.exists()) {
            if (!authKeyPathHandle.mkdirs()) {
                Log.e(TAG, "Create directory failed! " + mAuthKeyPath);
            }
        }

        HdpPluginNatives.nHdpSetKeystorePath(mAuthKeyPath);
    }

    public static void updateBusinessKey() {
        // 删除WCC业务密钥文件
        String[] deleteFiles = new String[] { "keystore", "keystoreback" };
        for (int i = 0; i < deleteFiles.length; i++) {
            String filename = deleteFiles[i];
            // Before initEncrypter runs, mAuthKeyPath is empty and the file resolves against a
            // default directory; each file is deleted whether or not it exists, and the result is
            // ignored.
            File keyFile = new File(mAuthKeyPath, filename);
            if (!keyFile.exists()) {
                Log.w(TAG, "WCC business key do not exist. mAuthKeyPath: " + mAuthKeyPath);
            }
            keyFile.delete();
        }
        return;
    }
}

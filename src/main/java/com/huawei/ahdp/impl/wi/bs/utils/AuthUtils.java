package com.huawei.ahdp.impl.wi.bs.utils;

import com.huawei.ahdp.utils.KmcEncrypter;

import app.outline.text.util.StringHelper;

/**
 * Holds the current user and an encrypted copy of the token in static fields shared by the whole
 * process.
 */
public class AuthUtils {
    public static String user;
    // Encrypted form of the token set by setToken
    public static String token;

    /**
     * Overwrites the array in place so the plaintext no longer sits in that array; null is
     * ignored.
     */
    public static void clearPasswd(char[] passwd) {
        if(passwd == null) {
            return;
        }

        int i = 0;
        while(i < passwd.length) {
            passwd[i] = 0;
            ++i;
        }
    }

    /**
     * Decrypts the stored token into a new array. Returns null if decryption throws.
     */
    public static char[] getToken(String userName) {
        try {
            return KmcEncrypter.decryptPassWord(AuthUtils.token);
        }
        catch(Exception e) {
            StringHelper.logError(e, StringHelper.newBuilder("getToken error:"), "AuthUtils");
            return null;
        }
    }

    public static String getUser() {
        return AuthUtils.user;
    }

    /**
     * Stores the token only in encrypted form; on failure the error is logged and the token field
     * is cleared.
     */
    public static void setToken(String passwd, String userName) {
        try {
            AuthUtils.user = userName;
            AuthUtils.token = KmcEncrypter.encrypt(passwd);
        }
        catch(Exception e) {
            AuthUtils.token = null;
            StringHelper.logError(e, StringHelper.newBuilder("setToken error:"), "AuthUtils");
        }
    }
}

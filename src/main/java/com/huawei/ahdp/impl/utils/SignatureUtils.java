/*
 * Decides whether an APK file on disk is signed with the same certificate as the running app.
 * checkSignature hashes the installed package's first signature and, through getApkSignature, the
 * one certificate shared by every signed entry of the APK. digestToHex turns both into lowercase
 * SHA-256 hex, and checkSignature returns true only when the two strings are equal and the APK one
 * is not empty.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignatureUtils {
    private String getApkSignature(String apkPath) throws Exception{
        byte[] sign = null;
        JarFile jarFile = null;
        Certificate[] certs = null;

        // Opened outside the try, so a missing or unreadable file throws out to checkSignature,
        // which catches it and returns false.
        jarFile = new JarFile(new File(apkPath));
        try
        {
            JarEntry je = jarFile.getJarEntry("AndroidManifest.xml");
            byte[] readBuffer = new byte[8192];

            // The manifest's first certificate becomes the reference that every other entry is
            // compared against. One 8 KB buffer is reused as scratch space for all entry reads.
            certs = getCertificates(jarFile, je, readBuffer);
            if(certs != null && certs.length > 0)
            {
                sign = certs[0].getEncoded();
            }
            Enumeration<JarEntry> entries = jarFile.entries();
            // The loop stops once sign is cleared, so the first unsigned or differently signed
            // entry ends the scan. META-INF entries are skipped because they hold the signature
            // files, not signed content.
            while (sign != null && entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Certificate[] entryCerts = getCertificates(jarFile, entry, readBuffer);
                if (entryCerts == null || entryCerts.length == 0
                        || !Arrays.equals(sign, entryCerts[0].getEncoded())) {
                    sign = null;
                }
            }
        } catch(Exception e) {
            Log.e("SignatureUtils", "Exception: " + e.getMessage());
            // Any failure while reading or comparing leaves sign null. The digest call below then
            // throws on it, and checkSignature returns false.
            sign = null;
        }
        finally
        {
            try {
                jarFile.close();
            } catch (IOException e) {
                Log.e("SignatureUtils", "Exception: " + e.getMessage());
            }
        }

        return digestToHex(sign, "SHA256");
    }

    private String getInstalledSignature(Context context, String packageName) {
        Signature[] sigs = null;

        try {
            String strMyPkg = packageName;
            // Only the first returned signature is hashed. An unknown package yields an empty
            // string, which never equals a non-empty APK hash.
            PackageInfo piMy = context.getPackageManager().getPackageInfo(strMyPkg, PackageManager.GET_SIGNATURES);
            sigs = piMy.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SignatureUtils", "Exception: " + e.getMessage());
            return "";
        }
        byte[] sign = sigs[0].toByteArray();

        return digestToHex(sign, "SHA256");
    }

    private String digestToHex(byte[] byteArr, String algorithm) {
        MessageDigest sha256MD = null;
        byte[] hashBytes = null;

        try {
            sha256MD = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            Log.e("SignatureUtils", "Exception: " + e.getMessage());
            return "";
        }

        hashBytes = sha256MD.digest(byteArr);

        StringBuffer strSb = new StringBuffer();

        for (int i = 0; i < hashBytes.length; i++) {
            // The signed byte is masked to 0..255, and values below 16 get a leading zero, so each
            // byte gives two hex digits. Byte 10 gives 0a and byte -1 gives ff, and a 32-byte
            // SHA-256 digest gives 64 characters.
            int nUnsignedV = hashBytes[i] & 0xff;
            if (nUnsignedV < 16) {
                strSb.append("0");
            }
            strSb.append(Integer.toHexString(nUnsignedV));
        }

        return strSb.toString();
    }

    /**
     * Returns one entry's certificates, or null when the entry is null or its stream fails. The
     * contents of readBuffer are discarded.
     */
    private Certificate[] getCertificates(JarFile jarFile, JarEntry je, byte[] readBuffer) {
        InputStream is = null;
        try	{
            is = jarFile.getInputStream(je);
            while (is != null && is.read(readBuffer, 0, readBuffer.length) != -1)
            {
                // the entry must be read fully before its certificates are available
            }

            if (je != null) {
                return je.getCertificates();
            }
        } catch (IOException e)	{
            Log.e("SignatureUtils", "Exception: " + e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("SignatureUtils", "Exception: " + e.getMessage());
                }
            }
        }
        return null;
    }

    public boolean checkSignature(Context context, String apkFile) {
        String installedSign = "";
        String apkSign = "";
        if ((context == null) || (TextUtils.isEmpty(apkFile))) {
            return false;
        }

        try {
            installedSign = getInstalledSignature(context, context.getPackageName());
            apkSign = getApkSignature(apkFile);
            // Both hashes must be present and equal, so an empty APK hash never passes, even
            // against an empty installed hash.
            if (!TextUtils.isEmpty(apkSign) && apkSign.equals(installedSign)) {
                Log.i("SignatureUtils", "Check apk signature success! ");
                return true;
            }
        } catch (Exception e) {
            Log.e("SignatureUtils", "Check apk signature exception: " + e.getMessage());
        }

        Log.e("SignatureUtils", "Check apk signature failed!");
        return false;
    }
}

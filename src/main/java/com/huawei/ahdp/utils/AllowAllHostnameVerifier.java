/*
 * Hostname checks are passed straight to the default verifier that HttpsURLConnection reports at
 * class load, through one shared instance.
 */
package com.huawei.ahdp.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AllowAllHostnameVerifier implements HostnameVerifier {
    /**
     * Read once at class load, so later changes to the default verifier do not reach it.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static final AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();

    private AllowAllHostnameVerifier() {
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        return PLATFORM_VERIFIER.verify(host, session);
    }
}

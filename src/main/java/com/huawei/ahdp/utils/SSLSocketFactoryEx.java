/*
 * Builds a TLS socket factory whose context is set up once in the constructor. Every createSocket
 * overload then delegates to that context's own factory and passes the new socket through
 * configureSocket. When SSL verification is enabled in settings and both LibHDP.clientVersion and
 * LibHDP.clientLogPath are set, the context carries a PKCS12 client key store and an
 * EasyX509TrustManager. Otherwise an inline trust manager checks the server's first certificate
 * against CA certificates read from assets via performSSLCheck, reports failures to the static
 * listener and, only with verification enabled, aborts the handshake. getInstance caches one
 * shared instance until destroy clears it.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSLSocketFactoryEx includes methods to verify the certificate chain including basic and double certificate.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

    private static final String TAG = "SSLSocketFactoryEx";

    /**
     * SSLSocketFactoryEx instance
     */
    private static SSLSocketFactoryEx instance;

    /**
     * SSL Context
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Indicate whether SSL verification is enabled
     */
    private boolean enableSslVerify = true;

    /**
     * Pre-installed certificates
     */
    private List<Certificate> certificates;

    /**
     * Listener for certificate verification result
     */
    private static SSLSocketFactoryListener listener;

    /**
     * Reports no cipher suites; the suites a created socket actually uses are those of the socket
     * returned by sslContext's factory, as adjusted by configureSocket.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    /**
     * Layers TLS over an already connected socket, passing host, port and the auto-close flag
     * through in order; each overload below follows the same create-then-configure pattern, so
     * cipher and protocol settings are applied before the caller can start the handshake.
     */
    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        Socket newSocket = sslContext.getSocketFactory().createSocket(socket, s, i, b);
        configureSocket(newSocket);
        return newSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket newSocket = sslContext.getSocketFactory().createSocket(host, port);
        configureSocket(newSocket);
        return newSocket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException {
        Socket newSocket = sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        configureSocket(newSocket);
        return newSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket newSocket = sslContext.getSocketFactory().createSocket(host, port);
        configureSocket(newSocket);
        return newSocket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
        InetAddress localAddress, int localPort) throws IOException {
        Socket newSocket = sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        configureSocket(newSocket);
        return newSocket;
    }

    /**
     * Reads the SSL-verify setting, where only the value 1 means enabled, and picks one of two
     * context setups. sslContext.init runs once here and every createSocket call uses that
     * context. Throws if the PKCS12 store type, the X509 key manager algorithm or the context init
     * is unavailable.
     */
    public SSLSocketFactoryEx(@NonNull Context context)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // Left null below API 26; SSLContext.init then uses its default source of randomness.
        SecureRandom sr = null;
        enableSslVerify = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_SSL) == 1;
        Log.i(TAG, "mIsEnableSSLVerify: " + enableSslVerify);

        // getInstanceStrong requires API level 26
        if (Build.VERSION.SDK_INT >= 26) {
            sr = SecureRandom.getInstanceStrong();
        }

        // Mutual TLS branch, taken only when verification is on and both static LibHDP values are
        // set; if either is null, even with verification on, the asset-based trust manager below
        // is used instead.
        if (enableSslVerify && (LibHDP.clientVersion != null) && (LibHDP.clientLogPath != null)) {
            // client certificate on the phone requested
            Log.i(TAG, "double ssl verify");
            X509TrustManager easyTrustManager = new EasyX509TrustManager(null);
            KeyStore clientCertificate = KeyStore.getInstance("PKCS12");

            // Load failures are only logged, so the key store may stay unloaded; the key manager
            // step below then fails, is caught, and no client key is used.
            InputStream in = null;
            try {
                in = new FileInputStream(LibHDP.clientLogPath);
                // clientLogPath names the PKCS12 file and the password comes from
                // KmcEncrypter.decryptPassWord applied to clientVersion; the same decrypted value
                // is passed again to the key manager factory below.
                clientCertificate.load(in, KmcEncrypter.decryptPassWord(LibHDP.clientVersion));
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            } catch (CertificateException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            } finally {
                // The stream is closed in finally whatever the load outcome, and errors from close
                // are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            // Initialize the client certificate keystore; if that fails, no client key is offered
            KeyManager[] keyManagers = null;
            try {
                keyManagerFactory.init(clientCertificate, KmcEncrypter.decryptPassWord(LibHDP.clientVersion));
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (Exception e) {
                Log.e("keyManagerFactory.init", e.toString());
            }
            // With keyManagers null the handshake goes ahead without offering a client
            // certificate; server certificates are handled by EasyX509TrustManager.
            sslContext.init(keyManagers, new TrustManager[] {easyTrustManager}, sr);
        } else {
            // Trust manager for the non-mutual branch; it captures context so the asset CA files
            // can be read during each server check.
            X509TrustManager tm = new X509TrustManager() {
                // Client certificates are accepted without any check; only the auth type is
                // logged.
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                    Log.i(TAG, "checkClientTrusted begin! authType：" + s);
                }

                // Rejects a null or empty chain with IllegalArgumentException and a null auth type
                // with CertificateException before any check. After that, any exception thrown by
                // performSSLCheck is logged and counted as a failed check rather than passed on.
                public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
                        throws java.security.cert.CertificateException {
                    Log.i(TAG, "checkServerTrusted begin!");
                    // Never changed below, so the listener always receives 0 as its flag.
                    int result = 0;
                    boolean check = false;
                    if (x509Certificates == null) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
                    }

                    if (x509Certificates.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    }

                    if (null == authType) {
                        throw new java.security.cert.CertificateException("checkServerTrusted: AuthType is null.");
                    }

                    try {
                        // perform certificate check
                        check = performSSLCheck(x509Certificates, authType, context);
                    } catch (KeyStoreException e) {
                        Log.w(TAG, "Certificate warning: KeyStoreException, " + e.toString());
                    } catch (NoSuchAlgorithmException e) {
                        Log.w(TAG, "Certificate warning: NoSuchAlgorithmException, " + e.toString());
                    } catch (CertificateExpiredException e) {
                        Log.w(TAG, "Certificate warning: The certificate is expired, " + e.toString());
                    } catch (CertificateNotYetValidException e) {
                        Log.w(TAG, "Certificate warning: The certificate is not yet valid, " + e.toString());
                    } catch (CertificateException e) {
                        Log.w(TAG, "Certificate warning: The certificate is invalid, " + e.toString());
                    } catch (Exception e) {
                        Log.w(TAG, "Certificate warning: Exception, " + e.toString());
                        Log.e(TAG, "Exception: " + e.getMessage());
                    }

                    // The listener is notified on every failure whether or not verification is
                    // enabled, so with verification off the connection continues but the warning
                    // is still raised.
                    if (!check && listener != null) {
                        // notify the listener that the certificate check failed
                        listener.onDisCertificateWarning(result);
                    }

                    // Example: an expired server certificate makes performSSLCheck throw
                    // CertificateExpiredException, check stays false, and the handshake fails here
                    // only if enableSslVerify is true.
                    if (!check && enableSslVerify) {
                        throw new java.security.cert.CertificateException("checkServerTrusted: certificate not trusted.");
                    }
                }

                // Returns null; no issuer list is provided.
                public X509Certificate[] getAcceptedIssuers() {
                    Log.i(TAG, "getAcceptedIssuers begin!");
                    return null;
                }
            };
            // No key managers are given here, so no client certificate is sent in this branch.
            sslContext.init(null, new TrustManager[] {tm}, sr);
        }
    }

    /**
     * Changes the socket in place and returns the same object; sockets that are not SSLSockets
     * pass through untouched. Each step only enables a cipher suite or protocol that the socket
     * reports as supported.
     */
    private static Socket configureSocket(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            boolean isSupportEXPRESSCuite = false;
            boolean isEnabledEXPRESSCuite = false;
            final String expressCipher = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";

            // get all cipher suites installed
            String[] cipherSuites = sslSocket.getSupportedCipherSuites();
            // A null supported list leaves isSupportEXPRESSCuite false, so nothing is appended
            // later.
            if (cipherSuites != null) {
                for (int i = 0; i < cipherSuites.length; i++) {
                    String supportedCipher = cipherSuites[i];
                    if (expressCipher.equals(supportedCipher)) {
                        isSupportEXPRESSCuite = true;
                        break;
                    }
                }
            }
            // get all enabled cipher suites
            String[] enabledCipherSuites = sslSocket.getEnabledCipherSuites();
            if (enabledCipherSuites != null) {
                for (int i = 0; i < enabledCipherSuites.length; i++) {
                    String enabledCipher = enabledCipherSuites[i];
                    if (expressCipher.equals(enabledCipher)) {
                        isEnabledEXPRESSCuite = true;
                        break;
                    }
                }
            }
            // if express cipher supported but not enabled, append it to the enabled set
            if (!isEnabledEXPRESSCuite && isSupportEXPRESSCuite) {
                // Example: enabled suites [A, B] without the target become [A, B, target]; the
                // existing suites keep their order and the added one goes last.
                String[] newEnabledCipherSuites = new String[enabledCipherSuites.length + 1];
                System.arraycopy(enabledCipherSuites, 0, newEnabledCipherSuites, 0, enabledCipherSuites.length);
                newEnabledCipherSuites[enabledCipherSuites.length] = expressCipher;
                sslSocket.setEnabledCipherSuites(newEnabledCipherSuites);
            }
        }

        // Limits the socket to TLSv1.2 alone when it is supported, which turns off every other
        // version, newer ones included; if TLSv1.2 is not listed, the socket keeps its default
        // protocols.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // get all supported protocols
            String[] supportVers = sslSocket.getSupportedProtocols();
            final String dstProtocol = "TLSv1.2";
            // whether TLSv1.2 is supported
            int supportexpectProcesses = 0;
            for (String v : supportVers) {
                if (v.equals(dstProtocol)) {
                    supportexpectProcesses = 1;
                    break;
                }
            }

            // if TLSv1.2 supported
            if (supportexpectProcesses != 0) {
                // allow TLSv1.2 only
                String[] useVers = new String[1];
                useVers[0] = dstProtocol;
                sslSocket.setEnabledProtocols(useVers);
            }
        }
        return socket;
    }

    /**
     * perform certificate check
     *
     * @param x509Certificates Array of X509Cert
     * @param authType AuthType
     * @param context Context
     * @return check result
     * @throws KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws SignatureException
     */
    @Keep
    public boolean performSSLCheck(X509Certificate[] x509Certificates, String authType, Context context)
        throws KeyStoreException, java.security.cert.CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        // Reloads every file under keystore/cacerts in assets on each call, then tests only the
        // first certificate of the presented chain. That certificate must be currently valid and
        // must verify with the public key of one of the loaded CAs. Returns true at the first CA
        // that verifies and false if none does. If the asset list is null, the certificates field
        // keeps its previous value.
        String[] files = null;
        InputStream in = null;
        AssetManager assetManager = context.getAssets();

        try {
            // load pre-installed certificate files
            files = assetManager.list("keystore/cacerts");
            if (files == null) {
                Log.e(TAG, "get cert failed.");
            } else {
                // A fresh list replaces the field on each call, so certificates from earlier calls
                // do not pile up.
                this.certificates = new ArrayList<>(files.length);
                for (String strCAFile : files) {
                    // Each file is parsed on its own: an unreadable or non-X.509 file is logged
                    // and skipped without stopping the others.
                    try {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        in = assetManager.open("keystore/cacerts/" + strCAFile);
                        if (in != null) {
                            Certificate certificate = certFactory.generateCertificate(in);
                            this.certificates.add(certificate);
                            Log.i(TAG, "Load certificates " + strCAFile + " success!");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Load certificates failed! Exception: " + e.getMessage());
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Exception: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list: " + e.getMessage());
        }

        // Example: with CAs [A, B] and a leaf signed by B, verify against A throws, the catch
        // moves on to B, that verify succeeds and true is returned. Intermediate certificates in
        // the chain are never examined.
        for (int i = 0; i < certificates.size(); i++) {
            Certificate certificate = certificates.get(i);
            try {
                int certLen = x509Certificates.length;
                if (certLen > 0) {
                    // certificate check
                    X509Certificate cert = x509Certificates[0];
                    // checkValidity runs before the signature check, so an expired leaf fails for
                    // every CA and the method ends in false.
                    cert.checkValidity();
                    cert.verify(certificate.getPublicKey());
                    Log.i(TAG, "checkServerTrusted success.");
                    return true;
                }
            } catch (Exception e) {
                // On the last CA the failure is logged and the loop ends, falling through to the
                // false return.
                if (i < (certificates.size() - 1)) {
                    // try the next pre-installed certificate
                    continue;
                }

                Log.e(TAG, "verify all cert failed. cert. i:" + i);
            }
        }
        Log.i(TAG, "checkServerTrusted failed.");
        return false;
    }

    /**
     * The listener is static, shared by every instance, and read on each failed server check.
     */
    public static void setListener(SSLSocketFactoryListener mListener) {
        listener = mListener;
    }

    /**
     * Returns the cached instance if there is one. Otherwise it builds one; if construction
     * throws, the error is logged and null is returned, and the next call tries again.
     */
    public static SSLSocketFactoryEx getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        try {
            instance = new SSLSocketFactoryEx(context);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return instance;
    }

    /**
     * Clearing the cache makes the next getInstance rebuild the context, which picks up changed
     * settings and client key data.
     */
    public static void destroy() {
        instance = null;
    }

    /**
     * SSLSocketFactoryListener
     */
    @Keep
    public interface SSLSocketFactoryListener {
        /**
         * Receives the flag from the trust check; in this file that value is always 0.
         */
        public void onDisCertificateWarning(int flag);
    }
}

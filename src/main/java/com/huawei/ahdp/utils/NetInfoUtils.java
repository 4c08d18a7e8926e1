/*
 * Reports the device's network state and identity for the rest of the app. getAPNType reads the
 * active network from ConnectivityManager and classifies it as WIFI, CMNET, CMWAP or NONET, and
 * checkNetType and checkNetworkType map that result to an int code or a string. Two methods read a
 * hardware address from the network interfaces, and getDeviceBindingIdentifier chooses between a
 * UUID derived from a cached ANDROID_ID and the wlan0 address. The local IP comes from a socket
 * opened toward a given URL, falling back to Wi-Fi info and then to interface enumeration, and
 * isValidUrl checks for http or https URLs.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.UUID;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NetInfoUtils {

    private static final String TAG = "NetInfoUtils";

    /**
     * WIFI is Wi-Fi, CMNET and CMWAP split mobile connections by the network's extra info, and
     * NONET covers a null context, no active network or any other transport.
     */
    public enum NetType {
        WIFI, CMNET, CMWAP, NONET
    }


    /**
     * Returns 2 for Wi-Fi, 1 for either mobile kind and -1 for NONET; getAPNType is queried once
     * for the log and again for the switch.
     */
    public static int checkNetType(Context context) {
        int netType;
        Log.i(TAG, "checkNetType, getAPNType: " + getAPNType(context));
        switch (getAPNType(context)) {
            case WIFI:
                netType = 2;
                break;
            case CMNET:
            case CMWAP:
                netType = 1;
                break;
            default:
                netType = -1;
        }

        return netType;
    }


    /**
     * Maps each NetType to "WIFI", "MOBILE" or "DISCONNECT"; NetWorkStateReceiver compares against
     * "WIFI", so changing these strings changes when it fires.
     */
    public static String checkNetworkType(Context context) {
        String type = null;
        switch (getAPNType(context)) {
            case WIFI:
                type = "WIFI";
                break;
            case CMNET:
            case CMWAP:
                type = "MOBILE";
                break;
            case NONET:
                type = "DISCONNECT";
                break;
            default:
        }

        return type;
    }

    /**
     * A null context and a null active NetworkInfo both yield NONET rather than throwing.
     */
    public static NetType getAPNType(Context context) {
        NetType netType;
        if (context == null) {
            Log.w(TAG, "getAPNType failed! context is null.");
            return NetType.NONET;
        }

        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            Log.w(TAG, "getAPNType failed! networkInfo is null.");
            return NetType.NONET;
        }

        int nType = networkInfo.getType();
        // For mobile, missing extra info is treated as "cmnet"; any other extra info, compared
        // case-insensitively, counts as CMWAP, so a value such as "internet" is reported as CMWAP.
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo;
            if (networkInfo.getExtraInfo() == null) {
                extraInfo = "CMNET";
                Log.e(TAG, "extraInfo is null");
            } else {
                extraInfo = networkInfo.getExtraInfo();
            }

            if (extraInfo.equalsIgnoreCase("cmnet")) {
                netType = NetType.CMNET;
            } else {
                netType = NetType.CMWAP;
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NetType.WIFI;
        } else {
            Log.w(TAG, "getAPNType failed! nType: " + nType);
            netType = NetType.NONET;
        }

        return netType;
    }

    /**
     * Keeps the hardware address of the interface behind the last qualifying address: a site-local
     * address records b and scanning goes on, a link-local one is skipped, and any other
     * non-loopback address records b and leaves that interface's address loop. The outer loop
     * still runs, so a later interface can replace b. The result is null if nothing qualifies or
     * enumeration fails.
     */
    public static String getMac() {
        String strMac = null;

        byte[] b = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iF = interfaces.nextElement();
                Enumeration<InetAddress> addresses = iF.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
                        continue;
                    }

                    if (address.isSiteLocalAddress()) {
                        b = iF.getHardwareAddress();
                    } else if (address.isLinkLocalAddress()) {
                        continue;
                    } else {
                        b = iF.getHardwareAddress();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        if (b != null) {
            StringBuilder builder = new StringBuilder();
            for (byte aB : b) {
                // Pads and trims each byte to two hex digits plus a colon: 0x0a gives "00a:",
                // whose last three characters are "0a:", and -1 gives "00ffffffff:", which becomes
                // "ff:", dropping the sign extension.
                String s = "00" + Integer.toHexString(aB) + ":";
                builder.append(s.substring(s.length() - 3));
            }
            // Drops the trailing colon; the colons are then turned into dashes, so the bytes 0x0a,
            // 0x1b and 0x2c become "0a-1b-2c" in lowercase.
            strMac = builder.substring(0, builder.length() - 1);
        }

        if (strMac != null) {
            strMac = strMac.replaceAll(":", "-");
        }

        return strMac;
    }

    /**
     * Reads only the interface named wlan0 and formats its address as uppercase dash-separated
     * pairs, so bytes 0x0A and 0x1B give "0A-1B". Returns null when no wlan0 has a non-empty
     * address or any exception occurs.
     */
    public static String getMacAddress() {
        String strMac = null;
        Enumeration interfaceName;
        try {
            interfaceName = NetworkInterface.getNetworkInterfaces();
            android.util.Log.d(TAG, " interfaceName = "+interfaceName);
            while (interfaceName.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) interfaceName.nextElement();
                if (!networkInterface.getName().equals("wlan0")) {
                    continue;
                }
                byte[] macByte = networkInterface.getHardwareAddress();
                if (macByte == null || macByte.length == 0) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : macByte) {
                    // %02X formats a negative byte as its unsigned value, so -1 prints "FF".
                    buf.append(String.format("%02X-", b));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                strMac = buf.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return strMac;
    }

    @Nullable
    public static String getDeviceBindingIdentifier(Context context) {
        // On API 29 and above, or on devices ClientTypeUtil reports as low-end, the identifier is
        // a name-based MD5 (version 3) UUID of the ANDROID_ID, so the same ID always yields the
        // same string. Otherwise it is the wlan0 MAC from getMacAddress, which may be null.
        if ((Build.VERSION.SDK_INT >= 29) || (ClientTypeUtil.GetInstance().IsLowEndDevice())) {
            SharedPreferences pref = context.getSharedPreferences("MainActivityShared",
                Context.MODE_PRIVATE);
            String androId_id = pref.getString("ANDROID_ID", "");
            // An empty stored value means first use: ANDROID_ID is read, passed through
            // KmcEncrypter.encrypt and stored in the "MainActivityShared" preferences; apply()
            // writes it asynchronously.
            if (androId_id.equals("")) {
                String deviceId = Settings.System.getString(context.getContentResolver(),
                    Settings.System.ANDROID_ID);
                deviceId = KmcEncrypter.encrypt(deviceId);
                pref.edit().putString("ANDROID_ID", deviceId).apply();
                // Built from the stored value decrypted, as on every later call.
                UUID tmpUUID = UUID.nameUUIDFromBytes(KmcEncrypter.decrypt(deviceId)
                    .getBytes(StandardCharsets.UTF_8));
                return tmpUUID.toString();
            } else {
                UUID tmpUUID = UUID.nameUUIDFromBytes(KmcEncrypter.decrypt(androId_id)
                    .getBytes(StandardCharsets.UTF_8));
                return tmpUUID.toString();
            }
        }
        return getMacAddress();
    }


    /**
     * A null or empty URL skips the network probe. Otherwise the result is the local address the
     * system picks when connecting to the URL's host, so it reflects the interface that routes
     * there.
     */
    public static String getLocalIpAddressFromSocket(Context context, String urlstring) {

        if (urlstring == null || urlstring.isEmpty()) {
            return getLocalIpAddress(context);
        }

        SSLSocket socket = null;
        String ipv4 = null;

        try {
            URL destUrl = new URL(urlstring);
            String host = destUrl.getHost();
            int port = destUrl.getPort();
            if (port == -1) {
                port = destUrl.getDefaultPort();
            }
            SocketAddress sockAddress = new InetSocketAddress(host, port);
            SocketFactory localSocketFactory = SSLSocketFactory.getDefault();
            socket = (SSLSocket) localSocketFactory.createSocket();
            // Only the TCP connect happens here, with a 5000 ms timeout; no TLS handshake is
            // started before the socket is closed.
            socket.connect(sockAddress, 5000);
            ipv4 = socket.getLocalAddress().getHostAddress();
        } catch (UnknownHostException e) {
            android.util.Log.e(TAG, "Get ip address exception: " + e.getMessage());
            ipv4 = getLocalIpAddress(context);
        } catch (IOException e) {
            android.util.Log.e(TAG, "Get ip address exception: " + e.getMessage());
            ipv4 = getLocalIpAddress(context);
        } finally {
            // Closing in finally releases the socket on both the success path and the fallback
            // path.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    android.util.Log.e(TAG, "Socket close exception: " + e.getMessage());
                }
            }
        }

        return ipv4;
    }

    /**
     * Tries the Wi-Fi connection info first, then the first non-loopback IPv4 address of any
     * interface, and returns null if neither gives one.
     */
    public static String getLocalIpAddress(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().
            getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int ipAddress = wifiInfo.getIpAddress();
                // The int holds the first octet in its lowest byte, so 0x0100A8C0 decodes to
                // 192.168.0.1.
                String ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                    + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);

                if (!"0.0.0.0".equals(ip)) {
                    return ip;
                }
            }
        }

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            android.util.Log.e(TAG, "Get ip address exception: " + ex.getMessage());
        }

        return null;
    }


    public static boolean isValidUrl(String urlStr) {
        URI uri;
        try {
            uri = new URI(urlStr);
        } catch (URISyntaxException e) {
            Log.i(TAG, "The url is invalid, Exception: " + e.getMessage());
            return false;
        }
        if (uri.getHost() == null) {
            return false;
        } else {
            if ("http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme())) {
                return true;
            } else {
                return false;
            }
        }
    }
}

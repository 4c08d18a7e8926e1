package com.huawei.ahdp.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.VersionUtils;

public class HwCloudParam implements Parcelable {
    private static final String TAG = "HwCloudParam";

    /**
     * Lets the Binder layer rebuild an instance from a Parcel; newArray only allocates, leaving
     * every slot null.
     */
    public static final Creator<HwCloudParam> CREATOR = new Creator<HwCloudParam>() {
        @Override
        public HwCloudParam createFromParcel(Parcel in) {
            return new HwCloudParam(in);
        }

        @Override
        public HwCloudParam[] newArray(int size) {
            return new HwCloudParam[size];
        }
    };

    public String srvUrl;
    public String url;
    public String loginInfoTicket;
    /**
     * Filled from the gwIps key split on '|', so "a|b" gives two entries; stays null when the key
     * is absent.
     */
    public String[] gwIps;            // gw ip

    public int useGw;
    public int useGm;
    public int sessionType;
    public int opsSwDisable;
    public int clientAuth;
    public int loginTime;
    /**
     * Set true by any loginStatus value or by chargingMode=4; nothing in parse sets it back to
     * false.
     */
    public boolean onDemandVm;
    public long startTime;

    public String domain;
    public String vmName;
    public String machineSid;
    public String userSid;
    public String transactionId;
    public String farmId;
    public String signKey;
    public String logFileName;
    private String accessToken;

    public int uiStyle;
    private String instanceID;
    private int hasApp;

    public String accessId;
    public String elbIp;
    public String endpointIp;
    public long    expireTime;

    private String agentVersion;

    private String hpdVersion;
    private boolean useHwDecode;
    private String mac;
    private String openId;
    private String userId;

    public String acceptToken;
    /**
     * Lowest agentVersion for which parse selects hpd_2.0.
     */
    private static final String HDP_V2_BASE_VERSION = "1.8.10000";

    /**
     * Used only by parse; every other field keeps its Java default until the URL or a setter fills
     * it.
     */
    private HwCloudParam(String srvUrl, String url) {
        this.srvUrl = srvUrl;
        this.url = url;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any field added, removed or
     * moved must change both methods together, or every later value is read from the wrong offset.
     */
    private HwCloudParam(Parcel in) {
        srvUrl = in.readString();
        url = in.readString();
        useGw = in.readInt();
        useGm = in.readInt();

        // A count of zero means writeToParcel wrote no array, so gwIps stays null; a null or empty
        // array on the sending side therefore arrives as null.
        int len = in.readInt();
        if (len > 0) {
            gwIps = new String[len];
            in.readStringArray(gwIps);
        }
        sessionType = in.readInt();
        loginInfoTicket = in.readString();

        machineSid = in.readString();
        userSid = in.readString();

        clientAuth = in.readInt();
        domain = in.readString();

        vmName = in.readString();
        loginTime = in.readInt();
        transactionId = in.readString();
        farmId = in.readString();
        uiStyle = in.readInt();

        // Stored as an int 1 or 0; any nonzero value reads back as true.
        onDemandVm = (in.readInt() !=0);

        startTime = in.readLong();
        signKey = in.readString();
        instanceID = in.readString();
        hasApp = in.readInt();

        hpdVersion = in.readString();
        mac = in.readString();
        openId = in.readString();
        userId = in.readString();

        // accessToken occupies two slots in the stream, here and after logFileName, matching the
        // two writes in writeToParcel; the second read replaces the first.
        accessToken = in.readString();
        // useHwDecode travels as a single byte, unlike onDemandVm, which travels as an int.
        useHwDecode = in.readByte() != 0;
        agentVersion = in.readString();

        logFileName = in.readString();

        accessToken = in.readString();
        accessId = in.readString();

        elbIp = in.readString();
        endpointIp = in.readString();
        expireTime = in.readLong();

        opsSwDisable = in.readInt();
        acceptToken = in.readString();
    }

    /**
     * Returns null when url lacks the prefix; otherwise it returns an object even if no pair is
     * recognised. Unknown keys are ignored, and a key seen twice keeps its last value, except
     * onDemandVm, which only ever turns on. A numeric value that fails to parse is logged and
     * leaves the field as it was, except loginTime, sessionType and uiStyle, which are reset to 0.
     */
    public static HwCloudParam parse(String srvUrl, String url) {
        HwCloudParam param;
        int len;
        String [] results;
        int value;

        if (url == null || !url.startsWith("hwcloud://localhost/")) {
            Log.e(TAG, "Failed to parse url: url is null or has error prefix");
            return null;
        }
        final int prefixLen = "hwcloud://localhost/".length();
        try {
            String res = url.substring(prefixLen);
            // Values cannot themselves contain '&', since it separates the pairs.
            results = res.split("&");
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse url params");
            return null;
        }
        len = results.length;
        if (len <= 0) {
            Log.e(TAG, "Failed to parse url: url params length is invalid");
            return null;
        }
        param = new HwCloudParam(srvUrl, url);
        for (String result : results) {
            String[] paramArray = result.split("=");
            // Pairs that do not split into exactly two parts are skipped: "domain=" yields one
            // part because split drops trailing empty strings, and "a=b=c" yields three, so empty
            // values and values containing '=' are lost.
            if (paramArray.length != 2) {
                continue;
            }
            String k = paramArray[0];
            String v = paramArray[1];

            if ("useGw".equals(k)) {
                try {
                    param.useGw = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed to init param: useGw: " + v);
                }
            } else if ("gm".equals(k)) {
                try {
                    param.useGm = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed to init param: gm: " + v);
                }
            } else if ("gwIps".equals(k)) {
                param.gwIps = v.split("\\|");
            } else if ("clientAuth".equals(k)) {
                try {
                    param.clientAuth = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed to init param: clientAuth: " + v);
                }
            } else if ("domain".equals(k)) {
                param.domain = v;
            } else if ("vmName".equals(k)) {
                param.vmName = v;
            } else if ("loginTime".equals(k)) {
                try {
                    // login time is at least 3
                    if ((value = Integer.parseInt(v)) < 3) {
                        value = 3;
                    }
                    param.loginTime = value;
                } catch (NumberFormatException e) {
                    // A non-numeric value gives 0, below the floor that numeric input gets: "1"
                    // becomes 3, but "x" becomes 0.
                    param.loginTime = 0;
                    Log.e(TAG, "Failed to init param: loginTime: " + v);
                }
            } else if ("transactionId".equals(k)) {
                param.transactionId = v;
            } else if ("loginStatus".equals(k)) {
                // The value is ignored; the key's presence alone marks the VM as on-demand.
                param.onDemandVm = true;
            } else if ("chargingMode".equals(k)) {

                // Only the exact string "4" sets the flag; other modes leave it as it was.
                if ("4".equals(v)) {
                    param.onDemandVm = true;
                }
            } else if ("sessionType".equals(k)) {
                try {
                    param.sessionType = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    param.sessionType = 0;
                    Log.e(TAG, "Failed to init param: sessionType: " + v);
                }
            } else if ("loginInfoTicket".equals(k)) {
                param.loginInfoTicket = v;
            } else if ("machineSid".equals(k)) {
                param.machineSid = v;
            } else if ("userSid".equals(k)) {
                param.userSid = v;
            } else if ("farmId".equals(k)) {
                param.farmId = v;
            } else if ("uiStyle".equals(k)) {
                try {
                    param.uiStyle = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    param.uiStyle = 0;
                    Log.e(TAG, "Failed to init param: uiStyle: " + v);
                }
            } else if ("hasApp".equals(k)) {
                try {
                    param.hasApp = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed to init param: hasApp: " + v);
                }
            } else if ("agentVersion".equals(k)) {
                param.agentVersion = v;
            } else if ("accept_token".equals(k)) {
                param.acceptToken = v;
            } else if ("access_id".equals(k)) {
                param.accessId = v;
            } else if ("elb_ip".equals(k)) {
                param.elbIp = v;
            } else if ("endpoint_ip".equals(k)) {
                param.endpointIp = v;
            } else if ("expire_time".equals(k)) {
                try {
                    param.expireTime = Long.parseLong(v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed to init param: expireTime: " + v);
                }
            } else if ("OpsSwDisabel".equals(k)) {
                try {
                    param.opsSwDisable = Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Failed to init param: opsSwDisable: " + v);
                }
            }
        }

        // Set before the try so that if compareVersion throws, the result is still hpd_1.0.
        param.hpdVersion = "hpd_1.0";
        try {
            // Only session types 1 and 2 can get hpd_2.0, and only when agentVersion is present
            // and compareVersion returns zero or more against HDP_V2_BASE_VERSION; sessionType 0,
            // or a missing agentVersion, gives hpd_1.0.
            if (2 == param.sessionType || 1 == param.sessionType) {
                if (null == param.agentVersion) {
                    param.hpdVersion = "hpd_1.0";
                } else {
                    if (VersionUtils.compareVersion(param.agentVersion, HDP_V2_BASE_VERSION) < 0) {
                        param.hpdVersion = "hpd_1.0";
                    } else {
                        param.hpdVersion = "hpd_2.0";
                    }

                }
            } else {
                param.hpdVersion = "hpd_1.0";
            }
        } catch (Exception e) {
            Log.e(TAG, "version compare error:" + e.getMessage());
        }
        return param;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public int getHasApp() {
        return hasApp;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public void setUseHwDecode(boolean enable) {
        useHwDecode = enable;
    }

    public boolean getUseHwDecode() {
        return useHwDecode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(srvUrl);
        dest.writeString(url);
        dest.writeInt(useGw);
        dest.writeInt(useGm);
        // Writes a 0 count and no array for null or empty gwIps, so the reader knows to skip the
        // array.
        if (gwIps == null || gwIps.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(gwIps.length);
            dest.writeStringArray(gwIps);
        }
        dest.writeInt(sessionType);
        dest.writeString(loginInfoTicket);
        dest.writeString(machineSid);
        dest.writeString(userSid);
        dest.writeInt(clientAuth);
        dest.writeString(domain);
        dest.writeString(vmName);
        dest.writeInt(loginTime);
        dest.writeString(transactionId);
        dest.writeString(farmId);
        dest.writeInt(uiStyle);
        dest.writeInt(onDemandVm ? 1 : 0);
        dest.writeLong(startTime);
        dest.writeString(signKey);
        dest.writeString(instanceID);
        dest.writeInt(hasApp);
        dest.writeString(hpdVersion);
        dest.writeString(mac);
       dest.writeString(openId);

        dest.writeString(userId);
        dest.writeString(accessToken);
        dest.writeByte((byte) (useHwDecode ? 1 : 0));
        dest.writeString(agentVersion);

        dest.writeString(logFileName);
        dest.writeString(accessToken);
        dest.writeString(accessId);

        dest.writeString(elbIp);
        dest.writeString(endpointIp);
        dest.writeLong(expireTime);
        dest.writeInt(opsSwDisable);
        dest.writeString(acceptToken);
    }
}

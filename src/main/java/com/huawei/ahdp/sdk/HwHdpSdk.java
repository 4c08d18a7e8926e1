/*
 * Exposes the SDK entry points that log a user in, connect to and disconnect from a virtual
 * machine, and manage a shared space. HdpInit builds the two collaborators: a service manager for
 * VM connections and the remote vmService, and a login helper for the web login calls. HdpInit
 * must run first; otherwise most calls return null, -1 or false. HdpLogin stores the user name,
 * enterprise ID and access address, and the VM variant of HdpConnect later copies these into the
 * logon response together with the login helper's V2 tenant and token. Shared-space calls go
 * through the manager's vmService, and stopping a shared space also cancels the login helper's
 * keep-alive timer.
 */
package com.huawei.ahdp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import androidx.annotation.Keep;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.utils.JsonHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmLogonRsp;
import com.huawei.ahdp.wi.cs.VmModel;

/**
 * Keeps per-instance session state, so every call must go through the same instance that ran
 * HdpInit and HdpLogin.
 */
@Keep
public class HwHdpSdk implements HwHdpInterface{
    private static final String TAG = "HwHdpSdk";

    private HwHdpServiceMgr mHwHdpServiceMgr = null;

    private HwHdpLoginSdk mHwHdpLoginSdk = null;

    /**
     * The three strings below stay null until HdpLogin runs and are read again when connecting.
     */
    private String mAccessAddress = null;

    private String mUsername = null;

    private String mCompanyId = null;
    @Override
    public boolean HdpInit(Context context, String logPath)
    {
        // Returning here leaves both collaborators null, so the later methods take their
        // not-initialised branches.
        if (context == null)
        {
            android.util.Log.i(TAG, "HDPLOG: Init hw hdp sdk failed! context is invalid");
            return false;
        }
        HwHdpApplication.getInstance();
        // A null logPath falls back to the application's own log directory.
        if(logPath != null)
        {
            Log.initLog(logPath, context);
        }
        else
        {
            Log.initLog(HwHdpApplication.getInstance().getLogDirectory(context), context);
        }
        Log.i(TAG, "Hdp sdk version: " + HdpGetSdkVersion());
        HwHdpApplication.getInstance().init2(context);
        // The manager is initialised before the login helper is created; HdpUnInit releases only
        // the manager.
        mHwHdpServiceMgr = new HwHdpServiceMgr(context);
        mHwHdpServiceMgr.init();
        mHwHdpLoginSdk = new HwHdpLoginSdk();
        Log.i(TAG, "Hdp sdk init success!!!");
        return true;
    }

    @Override
    public void HdpUnInit()
    {
        if(mHwHdpServiceMgr != null)
        {
            mHwHdpServiceMgr.release();
        }
        Log.unInitLog();
        Log.i(TAG, "Hdp sdk uninit success!!!");
    }

    @Override
    public LoginRSP HdpLogin(HdpLoginInfo hdpLoginInfo, HdpClientInfo hdpClientInfo)
    {
        if(mHwHdpLoginSdk == null)
        {
            Log.e(TAG, "Hdp login failed! hdp login sdk is not init");
            return null;
        }
        // Null input, an uninitialised helper and a failed login all return null, so the caller
        // cannot tell them apart from the return value.
        if(hdpLoginInfo == null || hdpClientInfo == null)
        {
            Log.e(TAG, "Hdp login failed! The input parameter is invalid!");
            return null;
        }

        // These fields are assigned before the login attempt, so they hold the new values even
        // when the login fails.
        mUsername = hdpLoginInfo.getUserName();
        mCompanyId = hdpLoginInfo.getEnterpriseID();
        mAccessAddress = hdpLoginInfo.getAccessAddress();
        // The login has two stages: loginWiV2 must succeed before loginWi supplies the returned
        // response. The V2 response is kept in the helper and read later through getLoginRspV2.
        if(!mHwHdpLoginSdk.loginWiV2(hdpLoginInfo, hdpClientInfo))
        {
            return null;
        }

        return mHwHdpLoginSdk.loginWi(hdpLoginInfo, hdpClientInfo);
    }

    @Override
    public GetVMListRsp HdpGetVmList(String sid, HdpClientInfo hdpClientInfo)
    {
        if(mHwHdpLoginSdk == null)
        {
            Log.e(TAG, "Get vm list failed! hdp login sdk is not init");
            return null;
        }
        return mHwHdpLoginSdk.getVmList(sid, hdpClientInfo);
    }

    @Override
    public int HdpConnect(VmModel vmModel, String hdpLoginInfo, HdpClientInfo hdpClientInfo,HwHdpCallBack callBack)
    {
        // Returns -1 when there is no manager or no logon response, passes on any nonzero result
        // code, and returns 0 once the connect request has been issued.
        if(mHwHdpServiceMgr == null)
        {
            Log.e(TAG, "Hdp connect vm failed! hdp service manager is not init");
            return -1;
        }
        // The callback is set before the VM logon, so hdpConnect reports to the callback given in
        // this call.
        mHwHdpServiceMgr.setCallBack(callBack);
        VmLogonRsp vmLogonRsp = mHwHdpLoginSdk.loginVm(vmModel, hdpLoginInfo, hdpClientInfo);
        if(vmLogonRsp == null)
        {
            Log.e(TAG, "Login vm failed! rsp is null");
            return -1;
        }
        if(vmLogonRsp.getResultCode() != 0)
        {
            Log.e(TAG, "Login vm failed! resultCode:" + vmLogonRsp.getResultCode());
            return vmLogonRsp.getResultCode();
        }
        // The response is filled in with the login data and the desktop SID, then turned into a
        // command with the farm ID and sent with the stored access address.
        vmLogonRsp.setUserName(mUsername);
        vmLogonRsp.setCompanyId(mCompanyId);
        vmLogonRsp.setAccessAddr(mAccessAddress);
        vmLogonRsp.setDesktopSid(vmModel.getSid());
        vmLogonRsp.setTenantId(mHwHdpLoginSdk.getLoginRspV2().getTenantId());
        vmLogonRsp.setTokenV2(mHwHdpLoginSdk.getLoginRspV2().getTokenId());
        mHwHdpServiceMgr.hdpConnect(mAccessAddress, vmLogonRsp.toCmd(vmModel.getFarmId()));
        return 0;
    }

    @Override
    public int HdpConnect(String cmd, HwHdpCallBack callBack)
    {
        // This variant skips the VM logon and returns 0 even without a manager; it uses the access
        // address from the last HdpLogin, which is null if there was none.
        if(mHwHdpServiceMgr != null)
        {
            mHwHdpServiceMgr.setCallBack(callBack);
            mHwHdpServiceMgr.hdpConnect(mAccessAddress, cmd);
        }
        return 0;
    }

    @Override
    public int HdpDisConnect()
    {
        Log.i(TAG, "Hdp sdk disconnect begin!");
        // Termination goes through the manager's reVmConnection, and 0 is returned whether or not
        // it existed.
        if(mHwHdpServiceMgr != null)
        {
            HwHdpServiceMgr.ReVmServiceConnection reVmCnn = mHwHdpServiceMgr.reVmConnection;
            if(reVmCnn != null)
            {
                reVmCnn.vmTerm();
            }
            else
            {
                Log.e("HwHdpServiceMgr", "Term vm failed! mReVmCnn is null");
            }
        }
        Log.i(TAG, "Hdp sdk disconnect success!");
        return 0;
    }

    @Override
    public String HdpGetSdkVersion()
    {
        return "24.6.1.0";
    }

    @Override
    public HdpSharedSpaceInfo HdpStartSharedSpace(HdpSharedConfig hdpSharedConfig, String tokenId)
    {
        Log.i(TAG, "HdpNatives.nHdpStartSharedSpace begin!");
        HdpSharedSpaceInfo sharedSpaceInfo = null;
        if(mHwHdpServiceMgr != null)
        {
            Log.i(TAG, "HdpNatives.nHdpStartSharedSpace! ");
            // The token of the current login is used, not the passed one
            String loginTokenId = mHwHdpLoginSdk.getLoginRspV2().getTokenId();
            String jsonRsp = null;
            // Without a vmService, or after a RemoteException, jsonRsp stays null and is still
            // passed to the parser.
            if(mHwHdpServiceMgr.vmService != null)
            {
                Log.w("HwHdpServiceMgr", "start Shared Space");
                try
                {
                    jsonRsp = mHwHdpServiceMgr.vmService.queryConfig(hdpSharedConfig, loginTokenId);
                }
                catch (RemoteException e)
                {
                    Log.w("HwHdpServiceMgr", "RemoteException: " + e.getMessage());
                    jsonRsp = null;
                }
            }
            // A parse exception returns null; a successful parse keeps the raw JSON on the result
            // through setJsonRsp.
            try
            {
                sharedSpaceInfo = JsonHelper.parseObject(jsonRsp, HdpSharedSpaceInfo.class);
                if(sharedSpaceInfo != null)
                {
                    sharedSpaceInfo.setJsonRsp(jsonRsp);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "HdpNatives.nHdpStartSharedSpace End! sharedSpaceInfo exception: " + e.getMessage());
                return null;
            }
        }
        Log.i(TAG, "HdpNatives.nHdpStartSharedSpace End!");
        return sharedSpaceInfo;
    }

    @Override
    public int HdpStopSharedSpace()
    {
        Log.i(TAG, "HdpNatives.nHdpStopSharedSpace begin!");
        // The result is 0 when there is no manager, and -1 when there is a manager but no
        // vmService or the call throws; otherwise it is the value of getStatus.
        int result;
        if(mHwHdpServiceMgr != null)
        {
            Log.i(TAG, "HdpNatives.nHdpStopSharedSpace!");
            IVmService vmService = mHwHdpServiceMgr.vmService;
            result = -1;
            if(vmService != null)
            {
                Log.w("HwHdpServiceMgr", "stop Shared Space");
                try
                {
                    result = mHwHdpServiceMgr.vmService.getStatus();
                }
                catch (RemoteException e)
                {
                    Log.w("HwHdpServiceMgr", "RemoteException: " + e.getMessage());
                }
            }
        }
        else
        {
            result = 0;
        }
        // The keep-alive timer is cancelled whenever the login helper exists, whatever the result
        // above.
        if(mHwHdpLoginSdk != null)
        {
            Log.i(TAG, "HdpNatives.Cancel Keep Alive Token!");
            mHwHdpLoginSdk.keepAliveTimer.cancel();
        }
        Log.i(TAG, "HdpNatives.nHdpStopSharedSpace End!");
        return result;
    }

    @Override
    public boolean HdpStartVmWindow(Intent intent, Activity activity)
    {
        // Returns false when HdpInit has not run or the activity is null.
        if (mHwHdpServiceMgr != null && activity != null)
        {
            return mHwHdpServiceMgr.startVmWindow(intent, activity);
        }

        return false;
    }
}

package com.huawei.ahdp.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmModel;

import org.json.JSONException;

/**
 * Several calls report failure as null or false rather than by exception. Only HdpStartSharedSpace
 * declares a checked exception, JSONException. HdpConnect has two overloads: one takes a desktop
 * model, a token and client details, and the other takes a single connection string.
 */
public interface HwHdpInterface {

    /**
     * HDP 初始化
     *
     * @param context Context 上下文
     * @param targetDir String 暂存文件目录
     * @return 初始化成功true,初始化失败false
     */
    public boolean HdpInit(Context context, String targetDir);

    /**
     * 获取HDP SDK版本提供给第三方APP
     *
     * @return String HDP SDK版本
     */
    public String HdpGetSdkVersion();

    /**
     * HDP 反初始化
     */
    public void HdpUnInit();

    /**
     * 登录
     *
     * @param mInfo  HdpLoginInfo 登录信息
     * @param clientInfo  HdpClientInfo 客户端信息
     * @return 登录结果 LoginRSP
     */
    public LoginRSP HdpLogin(HdpLoginInfo mInfo, HdpClientInfo clientInfo);

    /**
     * 启动桌面连接
     *
     * @param vmModel VmModel 桌面信息
     * @param token String 令牌
     * @param clientInfo HdpClientInfo 客户端信息
     * @param callback HwHdpCallBack 回调
     *
     * @return 连接结果
     */
    public int HdpConnect(VmModel vmModel, String token, HdpClientInfo clientInfo, HwHdpCallBack callback);

    /**
     * 启动桌面连接
     *
     * @param connectInfo String 连接参数
     * @param callback HwHdpCallBack 回调
     *
     * @return 连接结果
     */
    public int HdpConnect(String connectInfo, HwHdpCallBack callback);

    /**
     * 断开桌面连接
     *
     * @return 断开结果
     */
    public int HdpDisConnect();

    /**
     * 拉起云桌面虚拟机窗口
     *
     * @param caller Intent  Intent对象
     * @param callee Activity 第三方Activity
     *
     * @return true:成功 false:失败
     */
    public boolean HdpStartVmWindow(Intent caller, Activity callee);

    /**
     * 获取桌面列表
     *
     * @param token  String 令牌
     * @param clientInfo  HdpClientInfo 客户端信息
     *
     * @return null:获取VmList失败， else:获取VmList成功
     */
    public GetVMListRsp HdpGetVmList(String token,HdpClientInfo clientInfo);

    /**
     * 启动共享
     * @param sharedConfig  HdpSharedConfig 共享属性
     * @param shareType  String 共享类型
     *
     * @return HdpSharedSpaceInfo ：1、null HdpStartSharedSpace 失败 2、HdpStartSharedSpace 成功
     */
    public HdpSharedSpaceInfo HdpStartSharedSpace(HdpSharedConfig sharedConfig, String shareType) throws JSONException;

    /**
     * 停止共享
     *
     * @return 停止结果
     */
    public int HdpStopSharedSpace();


}

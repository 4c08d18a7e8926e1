package com.huawei.ahdp.sdk;

/**
 * onVmStateChanged passes the new state first, then the previous state, then an error code.
 */
public interface HwHdpCallBack
{
    /**
     * 启动云桌面窗口事件
     *
     */
    void onStartVmWindow();

    /**
     * 云桌面状态变化事件
     *
     * @param state  int 当前状态
     * @param oldstate  int 旧状态
     * @param err  int 错误码
     */
    void onVmStateChanged(int state,int oldstate,int err);
}

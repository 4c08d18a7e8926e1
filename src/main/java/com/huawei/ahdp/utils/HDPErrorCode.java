/*
 * Defines integer error codes as public static final constants in a single holder with no methods
 * or state, so callers compare a returned code against them by name. There are two families.
 * HDP_ERROR_CODE constants cover 6001 to 6066, plus 7000 and -26. WI_ERROR_CODE constants cover
 * -10, five-digit 1xxxx values and six-digit 4xxxxx values. Each field is initialised with an int
 * literal, so it is a compile-time constant that Java copies into every class that reads it. A
 * changed value therefore takes effect only after those classes are recompiled, and the same
 * property lets the constants serve as switch case labels.
 */
package com.huawei.ahdp.utils;

/**
 * Every member is a static int, and no two members share a value, so each code maps to at most one
 * name. Every name except HDP_ERROR_CODE_ALL_APPS_CLOSED carries its own numeric value, for
 * example WI_ERROR_CODE_MINUS_10 is -10. A new code needs a value distinct from the existing ones,
 * because two equal constants used as case labels in one switch stop it from compiling.
 */
public class HDPErrorCode {
    /**
     * 证书验证失败或server地址无法连接
     */
    public static final int HDP_ERROR_CODE_6001 = 6001;

    /**
     * 服务器返回包错误
     */
    public static final int HDP_ERROR_CODE_6002 = 6002;

    /**
     * 域名解析失败
     */
    public static final int HDP_ERROR_CODE_6005 = 6005;

    /**
     * SSL通道建立失败
     */
    public static final int HDP_ERROR_CODE_6008 = 6008;

    /**
     * 版本协商失败
     */
    public static final int HDP_ERROR_CODE_6009 = 6009;

    /**
     * client mac地址格式不正确
     */
    public static final int HDP_ERROR_CODE_6010 = 6010;

    /**
     * 数据通道创建失败
     */
    public static final int HDP_ERROR_CODE_6016 = 6016;

    /**
     * 公钥初始化 Error
     */
    public static final int HDP_ERROR_CODE_6017 = 6017;

    /**
     * 私钥生成失败
     */
    public static final int HDP_ERROR_CODE_6018 = 6018;

    /**
     * 无可用Client私钥
     */
    public static final int HDP_ERROR_CODE_6019 = 6019;

    /**
     * 组件配置初始化失败
     */
    public static final int HDP_ERROR_CODE_6020 = 6020;

    /**
     * 加密驱动未安装
     */
    public static final int HDP_ERROR_CODE_6023 = 6023;

    /**
     * Like its neighbours, the value equals the number in the name, but nothing in this class
     * states what condition it signals. Its meaning has to be taken from the code that produces or
     * checks it.
     */
    public static final int HDP_ERROR_CODE_6024 = 6024;

    /**
     * RDC映射驱动未安装
     */
    public static final int HDP_ERROR_CODE_6025 = 6025;

    /**
     * 客户端信任证书生成错误
     */
    public static final int HDP_ERROR_CODE_6030 = 6030;

    /**
     * 产品VID错误
     */
    public static final int HDP_ERROR_CODE_6031 = 6031;

    /**
     * 数据加密失败
     */
    public static final int HDP_ERROR_CODE_6032 = 6032;

    /**
     * 数据解密失败
     */
    public static final int HDP_ERROR_CODE_6033 = 6033;

    /**
     * 设置资源模块配置失败
     */
    public static final int HDP_ERROR_CODE_6039 = 6039;

    /**
     * 文件夹过大
     */
    public static final int HDP_ERROR_CODE_6040 = 6040;

    /**
     * 重连失败
     */
    public static final int HDP_ERROR_CODE_6041 = 6041;

    /**
     * 前后台会话ID错误
     */
    public static final int HDP_ERROR_CODE_6042 = 6042;

    /**
     * 当前虚拟机状态错误，不允许重连
     */
    public static final int HDP_ERROR_CODE_6043 = 6043;

    /**
     * 用户未登录
     */
    public static final int HDP_ERROR_CODE_6044 = 6044;

    /**
     * 接收包超时
     */
    public static final int HDP_ERROR_CODE_6045 = 6045;

    /**
     * pcoip签名验签错误
     */
    public static final int HDP_ERROR_CODE_6046 = 6046;

    /**
     * 领域互通，UAM的WebService不通
     */
    public static final int HDP_ERROR_CODE_6047 = 6047;

    /**
     * 领域互通，UAM账号信息错误
     */
    public static final int HDP_ERROR_CODE_6048 = 6048;

    /**
     * 其它错误
     */
    public static final int HDP_ERROR_CODE_6049 = 6049;

    /**
     * TokenId和Token错误
     */
    public static final int HDP_ERROR_CODE_6050 = 6050;

    /**
     * 打开非USbos打头的桌面
     */
    public static final int HDP_ERROR_CODE_6051 = 6051;

    /**
     * 当前正在服务器升级
     */
    public static final int HDP_ERROR_CODE_6052 = 6052;

    /**
     * 创建SSL连接中的I/0错误
     */
    public static final int HDP_ERROR_CODE_6053 = 6053;

    /**
     * 服务器秘钥过期
     */
    public static final int HDP_ERROR_CODE_6054 = 6054;

    /**
     * 服务器与终端时间不同步
     */
    public static final int HDP_ERROR_CODE_6055 = 6055;

    /**
     * 背景图与所需图片大小不同
     */
    public static final int HDP_ERROR_CODE_6056 = 6056;

    /**
     * 移动应用云接入异常
     */
    public static final int HDP_ERROR_CODE_6057 = 6057;

    /**
     * 云平台服务接口调用异常
     */
    public static final int HDP_ERROR_CODE_6058 = 6058;

    /**
     * 桌面池没有空闲桌面
     */
    public static final int HDP_ERROR_CODE_6059 = 6059;

    /**
     * 虚拟机正在被ROMA占用
     */
    public static final int HDP_ERROR_CODE_6060 = 6060;

    /**
     * 虚拟机被ROMA剥离用户
     */
    public static final int HDP_ERROR_CODE_6061 = 6061;

    /**
     * 快捷方式已经存在，无法重复创建
     */
    public static final int HDP_ERROR_CODE_6062 = 6062;

    /**
     * ROMA用户同步失败，状态不能为0
     */
    public static final int HDP_ERROR_CODE_6063 = 6063;

    /**
     * 快捷方式不存在
     */
    public static final int HDP_ERROR_CODE_6064 = 6064;

    /**
     * ROMA关照的桌面池不存在对应的虚拟机
     */
    public static final int HDP_ERROR_CODE_6065 = 6065;

    /**
     * 打开桌面失败 错误码为UMS的消息号
     */
    public static final int HDP_ERROR_CODE_6066 = 6066;

    /**
     * Ping 测试失败
     */
    public static final int HDP_ERROR_CODE_7000 = 7000;

    // ALL_APPS 应用都已关闭
    public static final int HDP_ERROR_CODE_ALL_APPS_CLOSED = -26;




    //-10
    public static final int WI_ERROR_CODE_MINUS_10 = -10;
    //10002
    public static final int WI_ERROR_CODE_10002 = 10002;
    //10003
    public static final int WI_ERROR_CODE_10003 = 10003;
    //10025
    public static final int WI_ERROR_CODE_10025 = 10025;
    //10026
    public static final int WI_ERROR_CODE_10026 = 10026;
    //10027
    public static final int WI_ERROR_CODE_10027 = 10027;
    //10028
    public static final int WI_ERROR_CODE_10028 = 10028;
    //10031
    public static final int WI_ERROR_CODE_10031 = 10031;
    //11022
    public static final int WI_ERROR_CODE_11022 = 11022;
    //11500
    public static final int WI_ERROR_CODE_11500 = 11500;
    //400201
    public static final int WI_ERROR_CODE_400201 = 400201;
    //400205
    public static final int WI_ERROR_CODE_400205 = 400205;
    //400207
    public static final int WI_ERROR_CODE_400207 = 400207;
    //400213
    public static final int WI_ERROR_CODE_400213 = 400213;
    //400703
    public static final int WI_ERROR_CODE_400703 = 400703;
    //400800
    public static final int WI_ERROR_CODE_400800 = 400800;
    //410101
    public static final int WI_ERROR_CODE_410101 = 410101;
    //410102
    public static final int WI_ERROR_CODE_410102 = 410102;
    //410103
    public static final int WI_ERROR_CODE_410103 = 410103;
    //410111
    public static final int WI_ERROR_CODE_410111 = 410111;
    //410112
    public static final int WI_ERROR_CODE_410112 = 410112;
    //410113
    public static final int WI_ERROR_CODE_410113 = 410113;
    //410116
    public static final int WI_ERROR_CODE_410116 = 410116;
    //410201
    public static final int WI_ERROR_CODE_410201 = 410201;
    //410202
    public static final int WI_ERROR_CODE_410202 = 410202;
    //410203
    public static final int WI_ERROR_CODE_410203 = 410203;
    //410204
    public static final int WI_ERROR_CODE_410204 = 410204;
    //410206
    public static final int WI_ERROR_CODE_410206 = 410206;
    //410207
    public static final int WI_ERROR_CODE_410207 = 410207;
    //410208
    public static final int WI_ERROR_CODE_410208 = 410208;
    //410209
    public static final int WI_ERROR_CODE_410209 = 410209;
    //410212
    public static final int WI_ERROR_CODE_410212 = 410212;
    //410213
    public static final int WI_ERROR_CODE_410213 = 410213;
    //410214
    public static final int WI_ERROR_CODE_410214 = 410214;
    //410215
    public static final int WI_ERROR_CODE_410215 = 410215;
    //矫正时间
    public static final int WI_ERROR_CODE_410888 = 410888;
    //检查升级
    public static final int WI_ERROR_CODE_410216 = 410216;
    //11062
    public static final int WI_ERROR_CODE_11062 = 11062;
    //11064
    public static final int WI_ERROR_CODE_11064 = 11064;
    //11070
    public static final int WI_ERROR_CODE_11070 = 11070;
    //==============================================================
    //400212 用户被锁定
    public static final int WI_ERROR_CODE_400212 = 400212;
    //400215 用户已过期
    public static final int WI_ERROR_CODE_400215 = 400215;

    //==============================================================
    //410114 - 帐户第一次登陆，需要修改密码
    public static final int WI_ERROR_CODE_410114 = 410114;
    //410115 - 密码超过最大使用时间，需要修改密码
    public static final int WI_ERROR_CODE_410115 = 410115;
    //410223
    public static final int WI_ERROR_CODE_410223 = 410223;
    //410224 - 密码不能包含用户名或者倒写
    public static final int WI_ERROR_CODE_410224 = 410224;
    //410225 - 密码存在相同字符
    public static final int WI_ERROR_CODE_410225 = 410225;
    //410226 - 密码至少包含大写字母
    public static final int WI_ERROR_CODE_410226 = 410226;
    //410227 - 密码至少包含小写字母
    public static final int WI_ERROR_CODE_410227 = 410227;
    //410239 - 密码达不到历史修改次数不能使用
    public static final int WI_ERROR_CODE_410239 = 410239;
    //410242 - 密码至少包含特殊字符
    public static final int WI_ERROR_CODE_410242 = 410242;

    //用户修改密码证书验证错误
    public static final int WI_ERROR_CODE_410408 = 410408;
    //错误次数过多用户被临时锁定
    public static final int WI_ERROR_CODE_410409 = 410409;
}

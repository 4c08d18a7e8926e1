/*
 * Holds the result of starting a shared space: its ID, name, creation time, two share links, an
 * invitation code, an access password and the raw JSON text. Values go in through snake_case
 * setters and come out through camelCase getters, whose names do not always match the field. Every
 * string except jsonRsp starts empty rather than null, so a field that was never set reads as an
 * empty string.
 */
package com.huawei.ahdp.sdk;

/**
 * 获取分享信息
 *
 */
public class HdpSharedSpaceInfo {

    /**
     * 创建时间
     */
    private long create_time = 0;

    /**
     * 分享空间ID
     */
    private String share_space_id = "";

    /**
     * 分享空间名称
     */
    private String share_space_name = "";

    /**
     * 外网分享链接
     */
    private String internet_share_link = "";

    /**
     * 内网分享链接
     */
    private String private_share_link = "";

    /**
     * 邀请码
     */
    private String invitation_code = "";

    /**
     * 分享空间密码
     */
    private String share_space_passwd = "";

    /**
     * 待解析的json
     */
    private String jsonRsp;

    /**
     * 构造函数
     */
    public HdpSharedSpaceInfo() {
        // Repeats the field initializers, so a new instance has time 0 and empty strings; jsonRsp
        // is not touched and stays null until setJsonRsp is called.
        this.create_time= 0;
        this.share_space_id = "";
        this.share_space_name = "";
        this.internet_share_link = "";
        this.private_share_link = "";
        this.invitation_code = "";
        this.share_space_passwd = "";
    }

    /**
     * 获取分享访问码
     *
     * @return return 分享访问码
     */
    public String getAccessCode() {
        // The access code is the stored share_space_passwd, and setShare_space_passwd is the only
        // setter that changes it.
        return share_space_passwd;
    }

    /**
     * 获取共享空间文件夹的创建时间
     *
     * @return return 创建时间
     */
    public long getCreateTime() {
        // Returns the number exactly as setCreate_time stored it, with no unit conversion; 0 means
        // it was never set or was set to 0.
        return create_time;
    }

    /**
     * 获取外网分享链接
     *
     * @return return 外网分享链接
     */
    public String getInternetShareLink() {
        return internet_share_link;
    }

    /**
     * 获取邀请码
     *
     * @return return 邀请码
     */
    public String getInvitationCode() {
        return invitation_code;
    }

    /**
     * 获取待解析的json
     *
     * @return return 待解析的json
     */
    public String getJsonRsp() {
        // Unlike the other strings, this one is null until setJsonRsp is called.
        return jsonRsp;
    }

    /**
     * 获取内网分享链接
     *
     * @return return 内网分享链接
     */
    public String getPrivateShareLink() {
        return private_share_link;
    }

    /**
     * 获取分享空间ID
     *
     * @return return 分享空间ID
     */
    public String getShareSpaceId() {
        return share_space_id;
    }

    /**
     * 获取共享空间名称
     *
     * @return return 共享空间名称
     */
    public String getShareSpaceName() {
        return share_space_name;
    }

    /**
     * Each setter stores the value as given, so passing null replaces the empty-string default
     * with null.
     */
    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setInternet_share_link(String internet_share_link) {
        this.internet_share_link = internet_share_link;
    }

    public void setInvitation_code(String invitation_code) {
        this.invitation_code = invitation_code;
    }

    public void setJsonRsp(String jsonRsp) {
        this.jsonRsp = jsonRsp;
    }

    public void setPrivate_share_link(String private_share_link) {
        this.private_share_link = private_share_link;
    }

    public void setShare_space_id(String share_space_id) {
        this.share_space_id = share_space_id;
    }

    public void setShare_space_name(String share_space_name) {
        this.share_space_name = share_space_name;
    }

    public void setShare_space_passwd(String share_space_passwd) {
        this.share_space_passwd = share_space_passwd;
    }

}

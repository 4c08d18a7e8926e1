/*
 * Holds the fields of a version-2 login response as strings, together with the raw JSON reply.
 * Every field except jsonRsp starts as an empty string, so its getter returns "" rather than null
 * until a setter has run.
 */
package com.huawei.ahdp.wi.cs;

public class LoginRspV2 {
    private String token_id = "";

    private String auth_type = "";

    private String username = "";

    private String user_domain = "";

    private String project_id = "";

    private String error_code = "";

    private String error_msg = "";

    /**
     * Unlike the other fields this has no initial value, so getJsonRsp returns null until
     * setJsonRsp is called.
     */
    private String jsonRsp;

    public String getAuthType() {
        return this.auth_type;
    }

    public String getErrorCode() {
        return this.error_code;
    }

    public String getErrorMsg() {
        return this.error_msg;
    }

    public String getJsonRsp() {
        return this.jsonRsp;
    }

    /**
     * There is no separate tenant field: this returns whatever setProject_id stored.
     */
    public String getTenantId() {
        return this.project_id;
    }

    public String getTokenId() {
        return this.token_id;
    }

    public String getUserDomain() {
        return this.user_domain;
    }

    public String getUsername() {
        return this.username;
    }

    public void setAuth_type(String auth_type) {
        this.auth_type = auth_type;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setJsonRsp(String jsonRsp) {
        this.jsonRsp = jsonRsp;
    }

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }

    public void setToken_id(String token_id) {
        this.token_id = token_id;
    }

    public void setUser_domain(String user_domain) {
        this.user_domain = user_domain;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

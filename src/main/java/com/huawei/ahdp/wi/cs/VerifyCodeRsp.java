package com.huawei.ahdp.wi.cs;

/**
 * Answer of getVerifyCode: the image to show, as Base64 text.
 */
public class VerifyCodeRsp {
    private String codeImage;

    public String getCodeImage() {
        return this.codeImage;
    }

    public void setCodeImage(String codeImage) {
        this.codeImage = codeImage;
    }
}

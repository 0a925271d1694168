/*
 * Gathers the RA-side details of one request (applicant type, template, RA signing serial, key
 * format, a signing serial and revocation details) as a bean with a no-arg constructor and
 * accessors, so a JSON library can read and fill it.
 */
package com.ralvalor.ca.vo;

/**
 * PKIHeader的freeText中以JSON传递的RA信息
 */
public class FreeText {

    /**
     * Boxed Integer fields let applyUserType and keyFormat stay null when unset instead of
     * defaulting to 0.
     */
    private Integer applyUserType;

    private TempInfo tempInfo;

    private String raSignSn;

    private Integer keyFormat;

    private String signSn;

    private RevokeCertInfo revokeCertInfo;

    public FreeText() {
    }

    public Integer getApplyUserType() {
        return applyUserType;
    }

    public void setApplyUserType(Integer applyUserType) {
        this.applyUserType = applyUserType;
    }

    public TempInfo getTempInfo() {
        return tempInfo;
    }

    public void setTempInfo(TempInfo tempInfo) {
        this.tempInfo = tempInfo;
    }

    public String getRaSignSn() {
        return raSignSn;
    }

    public void setRaSignSn(String raSignSn) {
        this.raSignSn = raSignSn;
    }

    public Integer getKeyFormat() {
        return keyFormat;
    }

    public void setKeyFormat(Integer keyFormat) {
        this.keyFormat = keyFormat;
    }

    public String getSignSn() {
        return signSn;
    }

    public void setSignSn(String signSn) {
        this.signSn = signSn;
    }

    public RevokeCertInfo getRevokeCertInfo() {
        return revokeCertInfo;
    }

    public void setRevokeCertInfo(RevokeCertInfo revokeCertInfo) {
        this.revokeCertInfo = revokeCertInfo;
    }
}

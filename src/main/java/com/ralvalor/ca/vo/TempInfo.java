/*
 * Carries a certificate template number and its parameter text as a plain bean; tempNo is public,
 * so callers can set it directly as well as through its setter.
 */
package com.ralvalor.ca.vo;

/**
 * 证书模板信息：模板编号与模板参数(JSON文本)
 */
public class TempInfo {

    public String tempNo;

    private String tempParas;

    public TempInfo() {
    }

    public String getTempNo() {
        return tempNo;
    }

    public void setTempNo(String tempNo) {
        this.tempNo = tempNo;
    }

    public String getTempParas() {
        return tempParas;
    }

    public void setTempParas(String tempParas) {
        this.tempParas = tempParas;
    }
}

/*
 * Holds two certificate strings, signCert and encEncCert, as a bean with a no-arg constructor and
 * accessors; both stay null until set.
 */
package com.ralvalor.ca.vo;

/**
 * 管理类(设备)证书信息
 */
public class ManagerCertInfo {

    private String signCert;

    private String encEncCert;

    public ManagerCertInfo() {
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getEncEncCert() {
        return encEncCert;
    }

    public void setEncEncCert(String encEncCert) {
        this.encEncCert = encEncCert;
    }
}

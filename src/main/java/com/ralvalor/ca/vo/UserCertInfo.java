/*
 * Holds the Base64 strings returned for an issued user certificate: the signing certificate, the
 * encryption certificate, the enveloped encryption private key and a PKCS#7 bundle of extra
 * certificates.
 */
package com.ralvalor.ca.vo;

/**
 * 用户证书信息
 */
public class UserCertInfo {

    private String signCert;

    private String encCert;

    private String encPriKey;

    /**
     * Read with Pkcs7Utils.resolveCertChain, and under the RSA CA its first certificate is the CA
     * certificate.
     */
    private String extraCertsP7b;

    public UserCertInfo() {
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getEncCert() {
        return encCert;
    }

    public void setEncCert(String encCert) {
        this.encCert = encCert;
    }

    public String getEncPriKey() {
        return encPriKey;
    }

    public void setEncPriKey(String encPriKey) {
        this.encPriKey = encPriKey;
    }

    public String getExtraCertsP7b() {
        return extraCertsP7b;
    }

    public void setExtraCertsP7b(String extraCertsP7b) {
        this.extraCertsP7b = extraCertsP7b;
    }
}

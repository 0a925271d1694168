/*
 * Carries the new key material for a certificate update: the signature algorithm name, the Base64
 * signing public key, an optional Base64 encryption public key and a UKey flag, all as plain
 * mutable fields.
 */
package com.ralvalor.ca.vo;

/**
 * 证书更新信息：签名算法与Base64编码的公钥
 */
public class UpdateCertInfo {

    private String signAlg;

    private String signPublicKey;

    /**
     * The RSA update test leaves this null and sends only a signing key, while the device update
     * test sets it next to the signing key.
     */
    private String encPublicKey;

    private boolean useUKey;

    public UpdateCertInfo() {
    }

    public String getSignAlg() {
        return signAlg;
    }

    public void setSignAlg(String signAlg) {
        this.signAlg = signAlg;
    }

    public String getSignPublicKey() {
        return signPublicKey;
    }

    public void setSignPublicKey(String signPublicKey) {
        this.signPublicKey = signPublicKey;
    }

    public String getEncPublicKey() {
        return encPublicKey;
    }

    public void setEncPublicKey(String encPublicKey) {
        this.encPublicKey = encPublicKey;
    }

    public boolean isUseUKey() {
        return useUKey;
    }

    public void setUseUKey(boolean useUKey) {
        this.useUKey = useUKey;
    }
}

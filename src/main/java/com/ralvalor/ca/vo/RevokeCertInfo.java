/*
 * Holds a revocation request's type code and reason text as a plain mutable bean, with an empty
 * constructor and one that sets both fields at once.
 */
package com.ralvalor.ca.vo;

/**
 * 撤销信息：撤销类型(6冻结，8解冻，其他撤销)与撤销原因
 */
public class RevokeCertInfo {

    private int revokeType;

    private String revokeReason;

    public RevokeCertInfo() {
    }

    public RevokeCertInfo(int revokeType, String revokeReason) {
        this.revokeType = revokeType;
        this.revokeReason = revokeReason;
    }

    public int getRevokeType() {
        return revokeType;
    }

    public void setRevokeType(int revokeType) {
        this.revokeType = revokeType;
    }

    public String getRevokeReason() {
        return revokeReason;
    }

    public void setRevokeReason(String revokeReason) {
        this.revokeReason = revokeReason;
    }
}

/*
 * Holds per-request CMP state as a mutable bean: two nonces, the transaction id, a request id and
 * a status code, with a no-arg constructor and accessors so it can be rebuilt from serialized
 * form.
 */
package com.ralvalor.ca.bean;

/**
 * CMP请求的缓存信息：nonce、事务Id与请求Id，以JSON形式缓存
 */
public class BaseCMPInfo {

    /**
     * Kept as raw bytes; the constructor and setters store the caller's array reference rather
     * than a copy.
     */
    private byte[] senderNonce;

    private byte[] recipientNonce;

    private String transId;

    private long requestId;

    /**
     * A plain int; the no-arg constructor leaves it at 0.
     */
    private int status;

    public BaseCMPInfo() {
    }

    public BaseCMPInfo(byte[] senderNonce, byte[] recipientNonce, String transId, long requestId, int status) {
        this.senderNonce = senderNonce;
        this.recipientNonce = recipientNonce;
        this.transId = transId;
        this.requestId = requestId;
        this.status = status;
    }

    public byte[] getSenderNonce() {
        return senderNonce;
    }

    public void setSenderNonce(byte[] senderNonce) {
        this.senderNonce = senderNonce;
    }

    public byte[] getRecipientNonce() {
        return recipientNonce;
    }

    public void setRecipientNonce(byte[] recipientNonce) {
        this.recipientNonce = recipientNonce;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

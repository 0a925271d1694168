/*
 * Stand-in for the maker's HTTP client library: the error a server answered with, parsed from
 * its JSON body {"errCode":…,"errMsg":…}.
 */
package com.ralvalor.pki.apache.client.core;

public class ClientErrorBean {

    private int errCode;

    private String errMsg;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}

/*
 * Carries an error code and message; the fields are public and also have accessors, and the no-arg
 * constructor leaves code 0 and message null.
 */
package com.ralvalor.ca.error;

/**
 * 错误信息：错误码与错误描述
 */
public class ErrorBean {

    public int errCode;

    public String errMsg;

    public ErrorBean() {
    }

    public ErrorBean(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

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

/*
 * Represents an SDK call outcome: the factories yield either a payload or an error, and success is
 * judged only by whether an ErrorBean is present.
 */
package com.ralvalor.ca.sdk;

import com.ralvalor.ca.error.ErrorBean;
import com.ralvalor.ca.error.ErrorEnum;

/**
 * SDK接口的返回结果：未设置错误时为成功
 */
public class SdkResult {

    private ErrorEnum error;

    private ErrorBean errorBean;

    private Object info;

    public static SdkResult success(Object info) {
        SdkResult sdkResult = new SdkResult();
        sdkResult.setInfo(info);
        return sdkResult;
    }

    public static SdkResult failure(ErrorEnum errorEnum) {
        SdkResult sdkResult = new SdkResult();
        sdkResult.setError(errorEnum);
        return sdkResult;
    }

    public boolean isSuccess() {
        // Depends on errorBean, not error, so setErrorBean alone can mark a result failed, or
        // successful when given null.
        return errorBean == null;
    }

    public int getCode() {
        return errorBean == null ? 0 : errorBean.getErrCode();
    }

    public ErrorEnum getError() {
        return error;
    }

    public void setError(ErrorEnum error) {
        // Sets both fields from the enum; a null argument throws NullPointerException at
        // error.code.
        this.error = error;
        this.errorBean = new ErrorBean(error.code, error.desc);
    }

    public ErrorBean getErrorBean() {
        return errorBean;
    }

    public void setErrorBean(ErrorBean errorBean) {
        this.errorBean = errorBean;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }
}

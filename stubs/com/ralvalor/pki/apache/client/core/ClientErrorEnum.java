/*
 * Stand-in for the maker's HTTP client library: its own error codes.
 */
package com.ralvalor.pki.apache.client.core;

public enum ClientErrorEnum {

    RESOLVE_CLIENT_RESULT_EXCEPTION(30001, "解析请求返回数据异常");

    public final int code;

    public final String desc;

    ClientErrorEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}

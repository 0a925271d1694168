/*
 * Both builders share utf8, which maps null to an empty array, and differ only in the third part:
 * raw body bytes or the UTF-8 URI.
 */
package com.ralvalor.ca.utils;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;

/**
 * 构建open-api请求头sign的待签名数据：sn、time与请求体(POST)或接口地址(GET)依次拼接后Base64编码
 */
public class OpenApiReqSignDataUtil {

    public static String buildPostReqSignData(String sn, String time, byte[] body) {
        return Base64.toBase64String(SdkCertUtils.byteMergerAll(utf8(sn), utf8(time), body == null ? new byte[0] : body));
    }

    public static String buildGetReqSignData(String sn, String time, String uri) {
        // Parts are joined without separators: sn "ab", time "12" and uri "/x" give "ab12/x",
        // encoded as "YWIxMi94".
        return Base64.toBase64String(SdkCertUtils.byteMergerAll(utf8(sn), utf8(time), utf8(uri)));
    }

    private static byte[] utf8(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}

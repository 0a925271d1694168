/*
 * Wraps fastjson: serialization passes straight through, while any parse exception is rethrown as
 * SdkJsonException with the cause attached.
 */
package com.ralvalor.ca.utils;

import com.alibaba.fastjson.JSON;

/**
 * json操作
 */
public class SdkJsonUtils {

    public static String object2Json(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * 解析失败时抛出SdkJsonException
     */
    public static <T> T json2Object(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            throw new SdkJsonException("json解析异常", e);
        }
    }
}

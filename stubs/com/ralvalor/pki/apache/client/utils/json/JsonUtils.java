/*
 * Stand-in for the maker's JSON helpers, on fastjson. Null text gives null.
 */
package com.ralvalor.pki.apache.client.utils.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class JsonUtils {

    public static String object2Json(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T json2Object(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    public static <T> T json2Object(String json, TypeReference<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }
}

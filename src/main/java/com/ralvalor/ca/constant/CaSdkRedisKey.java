package com.ralvalor.ca.constant;

/**
 * 常量
 *
 */
public class CaSdkRedisKey {

    /**
     * 证书认证流水号 集合
     */
    public static final String CACHE_CMPINFO_CASDK = "ra:cache:cmpinfo:casdk:{0}";

    /**
     *类型 ： String
     * 证书认证流水号 incr使用的key
     */
    public static final String INCR_REQID_CASDK = "ra:incr:cmpinfo:casdk";

}

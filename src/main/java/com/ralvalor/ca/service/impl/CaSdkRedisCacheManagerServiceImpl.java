/*
 * Stores CMP channel data keyed by a CA serial string and hands out request ids, choosing the
 * backend per call by whether a RedisClient was given. With redis, values go under keys formatted
 * from CaSdkRedisKey.CACHE_CMPINFO_CASDK and expire after transIdExpireTime seconds; without it,
 * this instance's map and counter serve instead.
 */
package com.ralvalor.ca.service.impl;

import com.ralvalor.ca.cache.JedisAction;
import com.ralvalor.ca.cache.RedisClient;
import com.ralvalor.ca.constant.CaSdkRedisKey;
import com.ralvalor.ca.service.CaSdkRedisCacheManagerService;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * CMP通道信息缓存：有redis客户端时存入redis，否则保存在本实例的内存中
 */
public class CaSdkRedisCacheManagerServiceImpl implements CaSdkRedisCacheManagerService {

    private RedisClient redisClient;

    private int transIdExpireTime;

    private final Map<String, String> localCache = new ConcurrentHashMap<>();

    private final AtomicLong localReqId = new AtomicLong();

    /**
     * Leaves redisClient null, which selects the in-memory backend for every method.
     */
    public CaSdkRedisCacheManagerServiceImpl() {
    }

    public CaSdkRedisCacheManagerServiceImpl(RedisClient redisClient, int transIdExpireTime) {
        this.redisClient = redisClient;
        this.transIdExpireTime = transIdExpireTime;
    }

    @Override
    public Boolean cacheCaSdkCmpInfo(String caSn, String certValue) {
        if (redisClient == null) {
            // Local entries have no expiry and stay until removed.
            localCache.put(caSn, certValue);
            return Boolean.TRUE;
        }
        String key = MessageFormat.format(CaSdkRedisKey.CACHE_CMPINFO_CASDK, caSn);
        // SETEX stores the value and its lifetime in one command; success means its OK reply.
        return redisClient.execute((JedisAction<Boolean>) jedis -> "OK".equals(jedis.setex(key, transIdExpireTime, certValue)));
    }

    @Override
    public String removeCaSdkCmpInfo(String caSn) {
        if (redisClient == null) {
            return localCache.remove(caSn);
        }
        String key = MessageFormat.format(CaSdkRedisKey.CACHE_CMPINFO_CASDK, caSn);
        // Reads then deletes, returning the value that was present, or null when the key was
        // missing or expired.
        return redisClient.execute((JedisAction<String>) jedis -> {
            String value = jedis.get(key);
            if (value != null) {
                jedis.del(key);
            }
            return value;
        });
    }

    @Override
    public String getCaSdkCmpInfo(String caSn) {
        if (redisClient == null) {
            return localCache.get(caSn);
        }
        String key = MessageFormat.format(CaSdkRedisKey.CACHE_CMPINFO_CASDK, caSn);
        return redisClient.execute((JedisAction<String>) jedis -> jedis.get(key));
    }

    @Override
    public Long getIncCaCmpReqId() {
        if (redisClient == null) {
            // Starts at 0, so the first id is 1; ids are distinct only within this instance.
            return localReqId.incrementAndGet();
        }
        // INCR on a missing key starts from 0, so the first id is also 1, and the counter is
        // shared by every client using this key.
        return redisClient.execute((JedisAction<Long>) jedis -> jedis.incr(CaSdkRedisKey.INCR_REQID_CASDK));
    }
}

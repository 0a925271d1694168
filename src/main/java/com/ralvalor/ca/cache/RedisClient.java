/*
 * Lends a pooled Jedis connection to a callback and returns it afterwards; the overloads differ
 * only in whether the callback's result is passed back.
 */
package com.ralvalor.ca.cache;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * redis客户端：从连接池借出连接执行操作后归还
 */
public class RedisClient {

    private final JedisPool jedisPool;

    public RedisClient(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    public <T> T execute(JedisAction<T> jedisAction) {
        // Closing the pooled Jedis here gives it back to the pool even when the action throws, and
        // the exception still propagates.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedisAction.action(jedis);
        }
    }

    public void execute(JedisActionNoResult jedisAction) {
        try (Jedis jedis = jedisPool.getResource()) {
            jedisAction.action(jedis);
        }
    }
}

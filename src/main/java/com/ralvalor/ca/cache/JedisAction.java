/*
 * Callback that runs against a given Jedis connection and returns a typed result.
 */
package com.ralvalor.ca.cache;

import redis.clients.jedis.Jedis;

/**
 * redis相关操作
 *
 */
public interface JedisAction<T> {

    public T action(Jedis jedis);
}

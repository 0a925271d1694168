/*
 * Callback that runs against a given Jedis connection when no result is needed.
 */
package com.ralvalor.ca.cache;

import redis.clients.jedis.Jedis;

/**
 * redis相关操作
 *
 */
public interface JedisActionNoResult {

    public void action(Jedis jedis);
}

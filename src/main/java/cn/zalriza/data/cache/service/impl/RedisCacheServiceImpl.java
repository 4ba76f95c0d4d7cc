/*
 * Implements CacheService on a Spring RedisTemplate. Each operation goes straight to the template:
 * reads and writes use its value operations under the given key, writes set an expiry, and delete
 * removes the key.
 */
package cn.zalriza.data.cache.service.impl;

import cn.zalriza.data.cache.service.CacheService;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis 缓存服务，值以 JDK 序列化保存，读出时类型不变
 */
@Service
public class RedisCacheServiceImpl implements CacheService {

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCacheObject(String key) {
        // The cast is unchecked because of erasure, so a stored value of another type fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) redisTemplate.opsForValue().get(key);
    }

    @Override
    public <T> T getCacheObject(String key, T defaultValue) {
        // A missing key and a stored value that reads back as null both return defaultValue.
        T value = getCacheObject(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public <T> void setCacheObject(String key, T value, Integer timeout, TimeUnit timeUnit) {
        redisTemplate.opsForValue().set(key, value, timeout, timeUnit);
    }

    @Override
    public void deleteObject(String key) {
        redisTemplate.delete(key);
    }
}

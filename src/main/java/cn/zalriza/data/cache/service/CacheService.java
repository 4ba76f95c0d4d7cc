package cn.zalriza.data.cache.service;

import java.util.concurrent.TimeUnit;

/**
 * 缓存服务
 */
public interface CacheService {

    /**
     * 获取缓存对象，不存在时返回 null
     */
    <T> T getCacheObject(String key);

    /**
     * 获取缓存对象，不存在时返回默认值
     */
    <T> T getCacheObject(String key, T defaultValue);

    /**
     * 缓存对象，超时后失效
     */
    <T> void setCacheObject(String key, T value, Integer timeout, TimeUnit timeUnit);

    /**
     * 删除缓存对象
     */
    void deleteObject(String key);
}

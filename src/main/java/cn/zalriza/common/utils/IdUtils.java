/*
 * Hands out Long primary keys by delegating each call to the MyBatis-Plus IdWorker generator.
 */
package cn.zalriza.common.utils;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

/**
 * 主键生成工具
 */
public class IdUtils {

    /**
     * 雪花算法生成 id
     */
    public static Long nextId() {
        return IdWorker.getId();
    }
}

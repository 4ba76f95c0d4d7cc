package cn.zalriza.message.sms.dao;

import cn.zalriza.message.sms.entity.SmsLog;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 短信发送日志 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface SmsLogMapper extends BaseMapper<SmsLog> {
    /**
     * 初始化数据
     */
    void initDbConfig(@Param("tablePrefix") String tablePrefix);
}

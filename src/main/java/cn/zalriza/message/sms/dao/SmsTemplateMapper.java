package cn.zalriza.message.sms.dao;

import cn.zalriza.message.sms.entity.SmsTemplateConfig;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 短信模板表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface SmsTemplateMapper extends BaseMapper<SmsTemplateConfig> {

    /**
     * 初始化数据库
     */
    void initDbConfig(@Param("tablePrefix") String tablePrefix);

    /**
     * 插入短信模板表数据
     */
    void insertTempData(@Param("tablePrefix") String tablePrefix);
}

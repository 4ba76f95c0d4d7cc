/*
 * Describes one SMS template. SmsExtensionService.templateToLog fills templateContent, and the
 * tests choose a template by templateType, templateId or templateNameCode.
 */
package cn.zalriza.message.sms.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 短信模板，来自表 xb_sms_template 或配置文件
 */
@Data
@TableName("xb_sms_template")
public class SmsTemplateConfig {
    @TableId
    private Long id;
    /**
     * 短信平台，如 tencent、aliyun
     */
    private String templateType;
    /**
     * 模板名称编码
     */
    private String templateNameCode;
    /**
     * 平台的模板 id
     */
    private String templateId;
    /**
     * 短信签名
     */
    private String signName;
    /**
     * 模板内容，占位符为 ${key}
     */
    private String templateContent;
    /**
     * 是否启用
     */
    private Integer enabled;
}

/*
 * Contract for one SMS platform. It has a platform code that SmsServiceImpl uses to choose the
 * sender, a send method, and a default method that renders template content for the log.
 */
package cn.zalriza.message.sms.service;

import cn.zalriza.message.sms.constant.SmsConstant;
import cn.zalriza.message.sms.entity.SmsTemplateConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

/**
 * 短信平台发送扩展，SmsServiceImpl 按 getSmsType() 选择平台
 */
public interface SmsExtensionService {

    /**
     * 平台编码，见 SmsPlatformEnum
     */
    String getSmsType();

    /**
     * 根据短信模板信息 手机号 发送参数，发送短信
     */
    void sendSms(SmsTemplateConfig smsTemplateConfig, List<String> phones, HashMap<String, Object> params);

    /**
     * 日志内容：模板中的 ${key} 替换为参数值，缺少的参数为空
     */
    default String templateToLog(SmsTemplateConfig smsTemplateConfig, HashMap<String, Object> params) {
        // A null params map is treated as empty, so every placeholder then renders as an empty
        // string.
        HashMap<String, Object> values = params == null ? new HashMap<>() : params;
        // Group 1 of each match is looked up in params, and quoteReplacement keeps $ and backslash
        // in values literal; for example, with params code=123456, ${code} becomes 123456, and a
        // key missing from params becomes empty.
        return SmsConstant.SMS_TEMPLATE_PATTERN.matcher(smsTemplateConfig.getTemplateContent())
                .replaceAll(m -> Matcher.quoteReplacement(Objects.toString(values.get(m.group(1)), "")));
    }
}

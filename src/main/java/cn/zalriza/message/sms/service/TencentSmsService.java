package cn.zalriza.message.sms.service;

import cn.zalriza.message.sms.entity.SmsTemplateConfig;
import cn.zalriza.message.sms.entity.TencentSmsConfig;

import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.sms.v20210111.models.SendSmsRequest;

import java.util.HashMap;
import java.util.List;

/**
 * 腾讯云短信发送接口
 */
public interface TencentSmsService {

    /**
     * 腾讯云短信发送，组装内容
     */
    void sendSms(HttpProfile httpProfile, TencentSmsConfig tencentSmsConfig , SendSmsRequest request, String content);

    /**
     * 根据短信模板信息 手机号 发送参数，发送腾讯云短信
     */
    void sendSms(SmsTemplateConfig smsTemplateConfig, List<String> phones, HashMap<String, Object> params);
}

package cn.zalriza.message.sms.service;

import cn.zalriza.message.sms.entity.SmsTemplateConfig;

import com.aliyuncs.IAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;

import java.util.HashMap;
import java.util.List;

/**
 * 阿里云短信发送接口
 */
public interface AliyunSmsService {

    /**
     * 阿里云短信发送，支持多手机号群发，模板参数
     */
    void sendSms(SmsTemplateConfig smsTemplateConfig, List<String> phones, HashMap<String, Object> params);


    /**
     * 阿里云短信发送，支持多手机号群发，组装内容
     */
    void sendSms(IAcsClient acsClient, SendSmsRequest request, String content);
}

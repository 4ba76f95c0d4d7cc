package cn.zalriza.message.sms.service;

import java.util.HashMap;
import java.util.List;

/**
 * Send methods return nothing, so only checkPhoneCode reports an outcome; template IDs are Long in
 * sendSms but String in sendSmsCode.
 */
public interface SmsService {

  /**
   * 发送短信
   */
  void sendSms(String phone, String content);

  /**
   * 发送模板短信
   */
  void sendSms(String phone, HashMap<String, Object> params);

  /**
   * 批量发送模板短信
   */
  void sendSms(List<String> phones, HashMap<String, Object> params);

  /**
   * 发送短信
   */
  void sendSms(String ext, List<String> phones, Long templateId, String sign, HashMap<String, Object> params);

  /**
   * 发送短信验证码
   */
  void sendSmsCode(String phone, String templateId, String params);

  /**
   * 校验验证码
   */
  boolean checkPhoneCode(String phone, String scene, String code);

}

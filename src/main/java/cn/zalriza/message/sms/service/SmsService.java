package cn.zalriza.message.sms.service;

import java.util.HashMap;
import java.util.List;

/**
 * Send methods return nothing, so only checkPhoneCode reports an outcome; sendSms chooses a
 * template by a Long template id or a name code, sendSmsCode by its name code.
 */
public interface SmsService {

  /**
   * 发送短信
   */
  void sendSms(String phone, String code);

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
  void sendSms(String smsType, List<String> phones, Long templateId, String tempNameCode, HashMap<String, Object> params);

  /**
   * 发送短信验证码
   */
  void sendSmsCode(String phone, String smsCodeType, String smsTemplateCode);

  /**
   * 校验验证码
   */
  boolean checkPhoneCode(String phone, String smsCodeType, String code);

}

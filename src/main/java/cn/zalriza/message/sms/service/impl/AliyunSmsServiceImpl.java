/*
 * Sends SMS through Alibaba Cloud and records one log entry per phone number. The template-based
 * sendSms checks its inputs and builds a client from the configured region and keys. It fills a
 * SendSmsRequest with comma-joined phones, sign name, template code and JSON parameters, then
 * hands off to the client-based sendSms. That method either skips the real call in sandbox mode or
 * calls the API, and in every branch passes the built logs to SmsLogService before returning or
 * throwing. The log builders split the request's phone string apart again, so each number gets its
 * own SmsLog.
 */
package cn.zalriza.message.sms.service.impl;

import cn.zalriza.common.utils.IdUtils;
import cn.zalriza.message.sms.config.SmsConfig;
import cn.zalriza.message.sms.constant.SmsConstant;
import cn.zalriza.message.sms.entity.SmsLog;
import cn.zalriza.message.sms.entity.SmsTemplateConfig;
import cn.zalriza.message.sms.enums.SmsPlatformEnum;
import cn.zalriza.message.sms.enums.SmsStatusEnum;
import cn.zalriza.message.sms.service.AliyunSmsService;
import cn.zalriza.message.sms.service.SmsExtensionService;
import cn.zalriza.message.sms.service.SmsLogService;

import com.alibaba.fastjson2.JSON;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class AliyunSmsServiceImpl implements AliyunSmsService, SmsExtensionService {
    /**
     * Platform code "aliyun", stored as the platform on every log entry built here.
     */
    @Override
    public String getSmsType() {
        return SmsPlatformEnum.ALIYUN.getCode();
    }

    private static final Logger log = LoggerFactory.getLogger(AliyunSmsServiceImpl.class);

    @Autowired
    private SmsConfig smsConfig;

    @Autowired
    private SmsLogService smsLogService;

    /**
     * Each failed Assert throws IllegalArgumentException with its message before any client is
     * created. Example: phones [p1, p2] become "p1,p2" on the request, which later yields two log
     * rows.
     */
    public void sendSms(SmsTemplateConfig smsTemplateConfig,List<String> phones, HashMap<String,Object> params) {
        Assert.notEmpty(phones, "短信发送失败，手机号不能为空");
        Assert.notNull(smsConfig, "短信发送失败，短信配置不能为空!");
        Assert.notNull(smsConfig.getAliyun(), "短信发送失败，阿里云短信配置不能为空!");
        Assert.notNull(smsTemplateConfig, "短信发送失败，短信模板不能为空!");
        Assert.hasText(smsTemplateConfig.getTemplateContent(), "短信发送失败，模板内容不能为空!");

        SmsConfig.AliyunSmsProperties aliyunSmsProperties = smsConfig.getAliyun();
        // 创建DefaultAcsClient实例并初始化
        DefaultProfile profile = DefaultProfile.getProfile(
                aliyunSmsProperties.getRegion(),
                aliyunSmsProperties.getAccessKeyId(),
                aliyunSmsProperties.getAccessKeySecret()
        );
        IAcsClient client = new DefaultAcsClient(profile);
        SendSmsRequest request = new SendSmsRequest();
        request.setPhoneNumbers(String.join(",", phones)); // 设置手机号
        request.setSignName(smsTemplateConfig.getSignName()); // 短信签名名称
        request.setTemplateCode(smsTemplateConfig.getTemplateId()); // 短信模板code
        // Template parameters are sent only when present; a map with code -> "1234" is serialized
        // as {"code":"1234"}.
        if (params != null && !params.isEmpty()) {
            String jsonParams = JSON.toJSONString(params);
            request.setTemplateParam(jsonParams);
        }
        // The logged content is the sign name in 【】 brackets followed by templateToLog's rendering
        // of the template with params; it is only stored, not sent.
        String content = "【".concat(smsTemplateConfig.getSignName()).concat("】").concat(templateToLog(smsTemplateConfig, params));
        sendSms(client, request, content);
    }

    /**
     * 格式化短信内容，将 ${key} 占位符转为 {key}
     */
    public static String getTemplateStr(String tempStr){
        // The matcher keeps scanning the original string, so reassigning tempStr inside the loop
        // does not disturb it; replace swaps every occurrence of a key, e.g. "码${code}" becomes
        // "码{code}".
        Matcher matcher = SmsConstant.SMS_TEMPLATE_PATTERN.matcher(tempStr);
        while (matcher.find()) {
            String key = matcher.group(1); // 匹配的内容
            tempStr = tempStr.replace("${"+key+"}", "{"+key+"}");
        }
        System.out.println(tempStr);
        return tempStr;
    }
    public void sendSms(IAcsClient client, SendSmsRequest request,String content) {
        // Only ClientException is caught, so the RuntimeExceptions thrown for a non-OK response
        // propagate unchanged.
        try {
            // Sandbox mode skips the API call entirely and only records entries marked as sent.
            if(smsConfig.getSandBox()){
                List<SmsLog> smsLogs = buildSmsSandBoxLog(request,content);
                // 保存日志
                smsLogService.saveSmsLogs(smsLogs);
            }else {
                SendSmsResponse res = client.getAcsResponse(request);
                // Any response code other than "OK" counts as failure; logs are saved before
                // throwing so the failure stays recorded.
                if(!"OK".equals(res.getCode())){
                    List<SmsLog> smsLogs = buildSmsSendErrorLog(res,request,content);
                    // 保存日志
                    smsLogService.saveSmsLogs(smsLogs);
                    // A single-recipient failure surfaces the platform's error message; a batch
                    // failure points to the saved logs instead.
                    if(smsLogs.size()==1){
                        throw new RuntimeException("短信发送失败: "+smsLogs.get(0).getErrorMessage());
                    }
                    throw new RuntimeException("批量发送短信失败，请检查发送日志!");
                }else{
                    List<SmsLog> smsLogs = buildSmsSuccessLog(request,content);
                    // 保存日志
                    smsLogService.saveSmsLogs(smsLogs);
                }
            }
        } catch (ClientException e) {
            // Client-side failures are recorded per phone, then rethrown as a RuntimeException
            // that keeps the original as its cause.
            e.printStackTrace();
            List<SmsLog> smsLogs = buildSmsSendErrorLog(e,request,content);
            // 保存日志
            smsLogService.saveSmsLogs(smsLogs);
            throw new RuntimeException("短信发送失败: " + e.getMessage(), e);
        }
    }

    /**
     * 构建沙盒日志
     */
    private List<SmsLog> buildSmsSandBoxLog(SendSmsRequest req, String content) {
        // Sandbox entries take their ids from IdUtils, while the other builders use MyBatis-Plus
        // IdWorker.
        List<SmsLog> smsLogs = new ArrayList<>();
        // Splitting on commas reverses the join in sendSms, giving one entry per recipient.
        for (String phone : req.getPhoneNumbers().split(",")) {
            SmsLog smsLog = new SmsLog();
            smsLog.setId(IdUtils.nextId());
            smsLog.setPlatform(getSmsType());
            smsLog.setPhone(phone);
            smsLog.setContent(content);
            smsLog.setStatus(SmsStatusEnum.SENT.getCode());
            smsLog.setErrorMessage("sandbox_msg");
            smsLog.setErrorCode("SMS_SYSTEM_ERROR");
            smsLog.setSendTime(LocalDateTime.now());
            smsLog.setTemplateId(req.getTemplateCode());
            smsLogs.add(smsLog);
        }
        return smsLogs;
    }

    /**
     * 构建成功日志
     */
    private List<SmsLog> buildSmsSuccessLog(SendSmsRequest request, String content) {
        List<SmsLog> smsLogs = new ArrayList<>();
        // All entries share the content and template code; only phone, id and timestamp differ.
        for (String phone : request.getPhoneNumbers().split(",")) {
            SmsLog smsLog = new SmsLog();
            smsLog.setId(IdWorker.getId());
            smsLog.setPlatform(getSmsType());
            smsLog.setPhone(phone);
            smsLog.setContent(content);
            smsLog.setStatus(SmsStatusEnum.SENT.getCode());
            smsLog.setSendTime(LocalDateTime.now());
            smsLog.setTemplateId(request.getTemplateCode());
            smsLogs.add(smsLog);
        }
        return smsLogs;
    }
    /**
     * 构建失败日志 短信发送的异常
     */
    private List<SmsLog> buildSmsSendErrorLog(ClientException e, SendSmsRequest request, String content) {
        // Error code and message come from the exception and are copied onto every recipient's
        // entry.
        List<SmsLog> smsLogs = new ArrayList<>();
        for (String phone : request.getPhoneNumbers().split(",")) {
            SmsLog smsLog = new SmsLog();
            smsLog.setId(IdWorker.getId());
            smsLog.setPlatform(getSmsType());
            smsLog.setPhone(phone);
            smsLog.setContent(content);
            smsLog.setStatus(SmsStatusEnum.FAILED.getCode());
            smsLog.setErrorMessage(e.getMessage());
            smsLog.setErrorCode(e.getErrCode());
            smsLog.setSendTime(LocalDateTime.now());
            smsLog.setTemplateId(request.getTemplateCode());
            smsLogs.add(smsLog);
        }
        return smsLogs;
    }
    /**
     * 构建失败日志  短信发送回执的错误信息
     */
    private List<SmsLog> buildSmsSendErrorLog(SendSmsResponse response, SendSmsRequest request, String content) {
        // Here code and message come from the platform response, so all recipients of the batch
        // share one failure reason.
        List<SmsLog> smsLogs = new ArrayList<>();
        for (String phone : request.getPhoneNumbers().split(",")) {
            SmsLog smsLog = new SmsLog();
            smsLog.setId(IdWorker.getId());
            smsLog.setPlatform(getSmsType());
            smsLog.setPhone(phone);
            smsLog.setContent(content);
            smsLog.setStatus(SmsStatusEnum.FAILED.getCode());
            smsLog.setErrorMessage(response.getMessage());
            smsLog.setErrorCode(response.getCode());
            smsLog.setSendTime(LocalDateTime.now());
            smsLog.setTemplateId(request.getTemplateCode());
            smsLogs.add(smsLog);
        }
        return smsLogs;
    }
}

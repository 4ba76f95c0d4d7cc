/*
 * Sends SMS through the Tencent Cloud SMS API and writes one log record per phone number for every
 * outcome. The template-level sendSms copies the configured request, applies the template's sign
 * name and id, and fills positional parameters taken from placeholders in the template content.
 * The four-argument sendSms fills in endpoint and region defaults, validates credentials and
 * request fields, and prefixes the log content with the sign name. In sandbox mode it only logs
 * successes; otherwise it calls the API, turns each returned status into a log and throws if any
 * number failed. Validation and SDK errors are logged as failures for all numbers and rethrown.
 */
package cn.zalriza.message.sms.service.impl;

import cn.hutool.core.lang.Assert;
import cn.zalriza.common.utils.IdUtils;
import cn.zalriza.message.sms.config.SmsConfig;
import cn.zalriza.message.sms.constant.SmsConstant;
import cn.zalriza.message.sms.entity.SmsLog;
import cn.zalriza.message.sms.entity.SmsTemplateConfig;
import cn.zalriza.message.sms.entity.TencentSmsConfig;
import cn.zalriza.message.sms.enums.SmsPlatformEnum;
import cn.zalriza.message.sms.enums.SmsStatusEnum;
import cn.zalriza.message.sms.service.SmsExtensionService;
import cn.zalriza.message.sms.service.SmsLogService;
import cn.zalriza.message.sms.service.TencentSmsService;

import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.sms.v20210111.SmsClient;
import com.tencentcloudapi.sms.v20210111.models.SendSmsRequest;
import com.tencentcloudapi.sms.v20210111.models.SendSmsResponse;
import com.tencentcloudapi.sms.v20210111.models.SendStatus;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Description: 腾讯短信通知类
 *
 */
@Service
public class TencentSmsServiceImpl implements TencentSmsService, SmsExtensionService {

    @Autowired
    private SmsConfig smsConfig;

    @Autowired
    private SmsLogService smsLogService;

    @Override
    public void sendSms(SmsTemplateConfig smsTemplateConfig, List<String> phones, HashMap<String,Object> params) {
        Assert.notEmpty(phones,"短信发送失败，手机号不能为空");
        Assert.notNull(smsConfig,"短信发送失败，短信配置不能为空!");
        Assert.notNull(smsConfig.getTencent(),"短信发送失败，腾讯云短信配置不能为空!");
        Assert.notNull(smsConfig.getTencent().getSmsConfig(),"短信发送失败，腾讯云短信配置不能为空!");
        Assert.notNull(smsTemplateConfig,"短信发送失败，短信模板不能为空!");
        Assert.notBlank(smsTemplateConfig.getTemplateContent(),"短信发送失败，模板内容不能为空!");
        HttpProfile httpProfile = smsConfig.getTencent().getHttpProfile();
        TencentSmsConfig tencentSmsConfig = smsConfig.getTencent().getSmsConfig();
        // 每次发送复制一份配置中的请求，不改动共用的配置
        SendSmsRequest req = new SendSmsRequest(smsConfig.getTencent().getSendConfig());
        // A blank sign name or template id on the template keeps the value from the copied config
        // request.
        if(StringUtils.isNotBlank(smsTemplateConfig.getSignName())) {
            req.setSignName(smsTemplateConfig.getSignName());
        }
        if(StringUtils.isNotBlank(smsTemplateConfig.getTemplateId())) {
            req.setTemplateId(smsTemplateConfig.getTemplateId());
        }

        // With null or empty params no parameter set is attached, even if the template content
        // contains placeholders.
        if(params != null && params.size() > 0) {
            String[] smsParams = buildSmsParams(smsTemplateConfig, params);
            req.setTemplateParamSet(smsParams);
        }
        req.setPhoneNumberSet(phones.toArray(new String[0]));
        String content = this.templateToLog(smsTemplateConfig, params);
        this.sendSms(httpProfile,tencentSmsConfig,req,content);
    }

    /**
     * Produces one value per placeholder match, in order of appearance, keyed by the pattern's
     * first capture group. A key missing from params, or mapped to null, becomes an empty string,
     * so the array length always equals the number of matches.
     */
    private String[] buildSmsParams(SmsTemplateConfig smsTemplateConfig,HashMap<String,Object> params) {
        List<String> variables = new ArrayList<>();
    // 创建匹配器
        Matcher matcher = SmsConstant.SMS_TEMPLATE_PATTERN.matcher(smsTemplateConfig.getTemplateContent());
    // 查找所有匹配的子串
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = Objects.toString(params.get(key), "");
            variables.add(value);
        }
        return variables.toArray(new String[0]);
    }


    /**
     * Rewrites each "${key}" into a numbered "{n}", with n counted from 1 in match order; for keys
     * a then b this yields "{1}" and "{2}". The matcher scans the original string, and replace()
     * swaps every occurrence of a key at once, so a repeated key still advances the counter
     * without adding a new number. The result is also printed to standard output.
     */
    public static String getTemplateStr(String tempStr) {
        Matcher matcher = SmsConstant.SMS_TEMPLATE_PATTERN.matcher(tempStr);
        int i = 1;
        while (matcher.find()) {
            String key = matcher.group(1);
            tempStr = tempStr.replace("${".concat(key).concat("}"), "{"+ i++ +"}");
        }
        System.out.println(tempStr);
        return tempStr;
    }

    @SneakyThrows
    @Override
    public void sendSms(HttpProfile httpProfile, TencentSmsConfig tencentSmsConfig, SendSmsRequest req, String content) {

        try {

            // These null checks let callers pass only some of the objects; the defaults below are
            // written into whatever objects are used, including ones taken from shared config.
            if(httpProfile == null) {
                httpProfile = new HttpProfile();
            }
            if(tencentSmsConfig == null) {
                tencentSmsConfig = new TencentSmsConfig();
            }
            if(req == null) {
                req = new SendSmsRequest();
            }

            if(StringUtils.isBlank(httpProfile.getEndpoint())) {
                // 配置域名
                httpProfile.setEndpoint("sms.tencentcloudapi.com");
            }

            if(tencentSmsConfig.getRegion() == null) {
                // 设置地域信息
                tencentSmsConfig.setRegion("ap-guangzhou");
            }

            // Both Spring-free hutool asserts here and below throw IllegalArgumentException, which
            // the catch block turns into failure logs.
            Assert.notBlank(tencentSmsConfig.getSecretId(),"短信发送失败，secretId 不能为空!");
            Assert.notBlank(tencentSmsConfig.getSecretKey(),"短信发送失败，secretKey 不能为空!");

            // 实例化一个认证对象，入参需要传入腾讯云账户 SecretId 和 SecretKey
            Credential cred = new Credential(tencentSmsConfig.getSecretId(), tencentSmsConfig.getSecretKey());
            // 实例化一个client选项
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setSignMethod("HmacSHA256");
            clientProfile.setHttpProfile(httpProfile);
            // 实例化要请求产品的client对象,clientProfile是可选的
            SmsClient client = new SmsClient(cred, tencentSmsConfig.getRegion(), clientProfile);


            Assert.notBlank(req.getSmsSdkAppId(),"短信发送失败，sdkAppId 不能为空!");
            Assert.notBlank(req.getSignName(),"短信发送失败，短信签名不能为空!");
            Assert.notBlank(req.getTemplateId(),"短信发送失败，短信模板不能为空!");
            Assert.notNull(req.getPhoneNumberSet(),"短信发送失败，手机号不能为空！");
            Assert.notEmpty(req.getPhoneNumberSet(),"短信发送失败，手机号不能为空!");
            // The 200-number limit is checked again here because this overload can be called
            // directly.
            Assert.isTrue(req.getPhoneNumberSet().length <= 200,"短信发送失败，单次发送的手机号不能大于200个!");
            // Without caller content, the log text is built from the sign name, template id and
            // any parameters, e.g. "【Sign】tempId:123 params:[654321]"; otherwise the content is
            // only prefixed with the sign name.
            if(StringUtils.isBlank(content)){
                content ="【".concat(req.getSignName()).concat("】").concat("tempId:").concat(req.getTemplateId());
                if(req.getTemplateParamSet() != null && req.getTemplateParamSet().length > 0) {
                    content = content.concat(" params:").concat(Arrays.toString(req.getTemplateParamSet()));
                }
            }else {
                content = "【".concat(req.getSignName()).concat("】").concat(content);
            }
            // Sandbox mode still validates everything above, but it records every number as sent
            // and never calls the API.
            if(smsConfig.getSandBox()) {
                List<SmsLog> smsLogs = buildSmsSandBoxLog(req, content);
                smsLogService.saveSmsLogs(smsLogs);
                return;
            }
            // 通过 client 对象调用 SendSms 方法发起请求
            // 返回的 res 是一个 SendSmsResponse 类的实例，与请求对象对应
            SendSmsResponse res = client.SendSms(req);
            // These copies are effectively final, so the lambda below can use them.
            String finalContent = content;
            String templateId = req.getTemplateId();
            List<SmsLog> smsLogs = Arrays.stream(res.getSendStatusSet())
                    .map(e -> smsResToLog(e, finalContent, templateId))
                    .collect(Collectors.toList());
            smsLogService.saveSmsLogs(smsLogs);
            // The logs are saved before this check, so a failed number is recorded even though the
            // call then throws.
            if(!smsLogs.stream().allMatch(smsLog -> smsLog.getStatus().equals(SmsStatusEnum.SENT.getCode()))) {
                if(smsLogs.size() == 1) {
                    throw new RuntimeException(smsLogs.get(0).getErrorMessage());
                }
                throw new RuntimeException("短信发送失败，请检查日志!");
            }
        } catch (TencentCloudSDKException | IllegalArgumentException e) {
            // 处理异常：SDK 与参数校验的异常；上面按回执抛出的异常已保存过日志，不再重复保存
            e.printStackTrace();
            // Content here is whatever had been built when the error occurred, so it may still be
            // the caller's raw text or null.
            List<SmsLog> smsLogs = buildSmsSendErrorLog(e,req,content);
            smsLogService.saveSmsLogs(smsLogs);
            throw e;
        }
    }

    /**
     * One SENT record per requested number, marked with the fixed sandbox message and error code
     * so it can be told apart from real sends.
     */
    private List<SmsLog> buildSmsSandBoxLog(SendSmsRequest req, String content) {
        List<SmsLog> smsLogs = new ArrayList<>();
        for (String phone : req.getPhoneNumberSet()) {
            SmsLog smsLog = new SmsLog();
            smsLog.setId(IdUtils.nextId());
            smsLog.setPlatform(getSmsType());
            smsLog.setPhone(phone);
            smsLog.setContent(content);
            smsLog.setStatus(SmsStatusEnum.SENT.getCode());
            smsLog.setErrorMessage("sandbox_msg");
            smsLog.setErrorCode("SMS_SYSTEM_ERROR");
            smsLog.setSendTime(LocalDateTime.now());
            smsLog.setTemplateId(req.getTemplateId());
            smsLogs.add(smsLog);
        }
        return smsLogs;
    }

    private List<SmsLog> buildSmsSendErrorLog(Exception e, SendSmsRequest req, String content) {
        List<SmsLog> smsLogs = new ArrayList<>();
        // A null phone set yields an empty list, so nothing is logged for that failure.
        for (String phone : ObjectUtils.defaultIfNull(req.getPhoneNumberSet(), new String[0])) {
            SmsLog smsLog = new SmsLog();
            smsLog.setId(IdUtils.nextId());
            smsLog.setPlatform(getSmsType());
            smsLog.setPhone(phone);
            smsLog.setContent(content);
            smsLog.setStatus(SmsStatusEnum.FAILED.getCode());
            smsLog.setErrorMessage(e.getMessage());
            smsLog.setErrorCode("SMS_SYSTEM_ERROR");
            smsLog.setSendTime(LocalDateTime.now());
            smsLog.setTemplateId(req.getTemplateId());
            smsLogs.add(smsLog);
        }
        return smsLogs;
    }

    private SmsLog smsResToLog(SendStatus e, String content,String templateId) {
        SmsLog smsLog = new SmsLog();
        smsLog.setId(IdUtils.nextId());
        smsLog.setPlatform(getSmsType());
        smsLog.setPhone(e.getPhoneNumber());
        smsLog.setContent(content);
        // Only the code "ok", in any letter case, counts as sent; any other code stores the
        // platform's code and message on a FAILED record.
        if(e.getCode().equalsIgnoreCase("ok")) {
            smsLog.setStatus(SmsStatusEnum.SENT.getCode());
        }else {
            smsLog.setStatus(SmsStatusEnum.FAILED.getCode());
            smsLog.setErrorMessage(e.getMessage());
            smsLog.setErrorCode(e.getCode());
        }
        smsLog.setSendTime(LocalDateTime.now());
        smsLog.setTemplateId(templateId);
        return smsLog;
    }

    @Override
    public String getSmsType() {
        // SmsServiceImpl compares this value with a template's type to route sends to this class.
        return SmsPlatformEnum.TENCENT.getCode();
    }
}

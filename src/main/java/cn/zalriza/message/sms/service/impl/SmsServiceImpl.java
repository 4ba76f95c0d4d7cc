/*
 * Sends SMS messages through a platform-specific extension and manages short-lived verification
 * codes in a cache. The convenience overloads fill in the default SMS type and template code from
 * SmsConfig, then funnel into the five-argument sendSms. That method resolves exactly one enabled
 * template, either from the database or from the configured list, and hands it to the first
 * matching SmsExtensionService. sendSmsCode stores a random code under a per-phone, per-purpose
 * cache key and counts daily sends, and checkPhoneCode reads that same key, counts wrong guesses
 * and deletes the code once it is used.
 */
package cn.zalriza.message.sms.service.impl;

import cn.zalriza.common.enums.YesOrNoEnum;
import cn.zalriza.data.cache.service.CacheService;
import cn.zalriza.message.sms.config.SmsConfig;
import cn.zalriza.message.sms.dao.SmsTemplateMapper;
import cn.zalriza.message.sms.entity.SmsTemplateConfig;
import cn.zalriza.message.sms.enums.SmsTempConfigEnum;
import cn.zalriza.message.sms.service.SmsExtensionService;
import cn.zalriza.message.sms.service.SmsService;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class SmsServiceImpl implements SmsService {

    @Autowired
    private SmsConfig smsConfig;

    @Autowired
    private SmsTemplateMapper smsTemplateMapper;

    /**
     * Every SmsExtensionService bean, scanned in injection order; the first one whose type matches
     * the resolved template receives the send.
     */
    @Autowired
    private List<SmsExtensionService> smsExtensionServiceList;

    /**
     * Optional bean, so this can be null; only sendSmsCode and checkPhoneCode use it.
     */
    @Autowired(required = false)
    private CacheService cacheService;


    @Override
    public void sendSms(String phone, String code) {
        Assert.hasText(phone,"手机号不能为空!");
        HashMap<String, Object> map = new HashMap<>();
        // A blank code leaves the parameter map empty rather than adding an empty "code" entry.
        if(StringUtils.isNotBlank(code)) {
            map.put("code",code);
        }
        this.sendSms(smsConfig.getDefaultSmsType(), Collections.singletonList(phone),null,smsConfig.getDefaultSmsTemplateCode(),map);
    }

    @Override
    public void sendSms(String phone, HashMap<String,Object> params) {
        Assert.hasText(phone,"手机号不能为空!");
        this.sendSms(smsConfig.getDefaultSmsType(), Collections.singletonList(phone),null, smsConfig.getDefaultSmsTemplateCode(),params);
    }

    @Override
    public void sendSms(List<String> phones, HashMap<String,Object> params) {
        this.sendSms(smsConfig.getDefaultSmsType(), phones, null,smsConfig.getDefaultSmsTemplateCode(),params);
    }

    @Override
    public void sendSms(String smsType, List<String> phones, Long templateId, String tempNameCode, HashMap<String,Object> params) {
        Assert.notEmpty(phones,"手机号不能为空!");
        // The upper bound of 200 numbers per call matches the check applied again in the Tencent
        // sender.
        Assert.isTrue(phones.size() <= 200,"单次最多发送两百个短信，请尝试分批发送!");
        SmsTemplateConfig smsTemplateConfig;
        // Template source is chosen by config; in both branches a null or blank criterion is
        // simply not applied, so passing only tempNameCode matches on that field alone.
        if(smsConfig.getDefaultSmsTempConfig().equalsIgnoreCase(SmsTempConfigEnum.MYSQL.getCode())){
            List<SmsTemplateConfig> smsTemplateConfigList = smsTemplateMapper.selectList(Wrappers.<SmsTemplateConfig>lambdaQuery()
                    .eq(StringUtils.isNotBlank(smsType),SmsTemplateConfig::getTemplateType,smsType)
                    .eq(StringUtils.isNotBlank(tempNameCode),SmsTemplateConfig::getTemplateNameCode,tempNameCode)
                    .eq(templateId != null,SmsTemplateConfig::getTemplateId,templateId)
                    .eq(SmsTemplateConfig::getEnabled, YesOrNoEnum.YES.getCode()));
            Assert.notEmpty(smsTemplateConfigList,"未查询到有效的短信模板，请先配置模板后再试!");
            // Loose criteria that match several templates fail here rather than picking one
            // arbitrarily.
            Assert.isTrue(smsTemplateConfigList.size() == 1,"当前存在多条重复模板，请检查配置后再试!");
            smsTemplateConfig = smsTemplateConfigList.get(0);
        }else {
            Assert.notEmpty(smsConfig.getSmsTemplateConfigs(),"未在配置文件中配置短信模板，请先配置模板后再试!");
            List<SmsTemplateConfig> smsTemplateConfigList = smsConfig.getSmsTemplateConfigs().stream()
                    .filter(e -> StringUtils.isBlank(smsType) || smsType.equalsIgnoreCase(e.getTemplateType()))
                    .filter(e -> StringUtils.isBlank(tempNameCode) || tempNameCode.equalsIgnoreCase(e.getTemplateNameCode()))
                    .filter(e -> templateId == null || templateId.toString().equals(e.getTemplateId()))
                    .filter(e -> e.getEnabled() == null || YesOrNoEnum.YES.getCode().equals(e.getEnabled()))
                    .collect(Collectors.toList());
            Assert.notEmpty(smsTemplateConfigList,"未查询到有效的短信模板，请先配置模板后再试!");
            Assert.isTrue(smsTemplateConfigList.size() == 1,"当前存在多条重复模板，请检查配置后再试!");
            smsTemplateConfig = smsTemplateConfigList.get(0);
        }

        for (SmsExtensionService smsExtensionService : smsExtensionServiceList) {
            // A template with no type goes to the first extension in the list, whatever its type.
            if (StringUtils.isBlank(smsTemplateConfig.getTemplateType()) ||  smsExtensionService.getSmsType().equals(smsTemplateConfig.getTemplateType())) {
                smsExtensionService.sendSms(smsTemplateConfig, phones, params);
                return;
            }
        }
        // Reached only when no extension's getSmsType equals the template type.
        throw new IllegalArgumentException("未找到有效的短信平台，请检查短信配置是否正确");
    }


    @Override
    public void sendSmsCode(String phone,String smsCodeType,String smsTemplateCode) {
        Assert.hasText(phone,"手机号不能为空!");
        Assert.hasText(smsCodeType,"短信发送类型不能为空");
        Integer configLimit = smsConfig.getSmsVerifyConfig().getSendLimitInDay();
        // The key ends with the phone followed by the day of the month, e.g. phone 13800000000 on
        // the 5th gives "...send_limit:138000000005".
        String redisLimitKey = smsConfig.getSmsVerifyConfig().getRedisKeyPrefix()
                .concat("send_limit:")
                .concat(phone)
                .concat(String.valueOf(LocalDateTime.now().getDayOfMonth()));
        // A missing counter reads as 0, so the first send of the day passes whenever the
        // configured limit is at least 1.
        Integer sendLimit = cacheService.getCacheObject(redisLimitKey,0);
        Assert.isTrue(sendLimit < configLimit,"短信发送条数已超过当日限制，请稍后再试!");
        //生成六位随机数
        int code = new SecureRandom().nextInt(900000-1) + 100000;
        String phoneCodeKey = smsConfig.getSmsVerifyConfig().getRedisKeyPrefix()
                .concat("phone_code_key:")
                .concat(phone)
                .concat(smsCodeType);
        // The code is cached before sending, with a lifetime of getCodeTimeOut minutes; a new send
        // overwrites any earlier code for the same phone and type.
        cacheService.setCacheObject(phoneCodeKey,String.valueOf(code), smsConfig.getSmsVerifyConfig().getCodeTimeOut(), TimeUnit.MINUTES);
        HashMap<String, Object> params = new HashMap<>();
        params.put("code",code);
        // A null smsType lets the template lookup match on the name code only, and the platform
        // then comes from the template's own type.
        this.sendSms(null, Collections.singletonList(phone),null,smsTemplateCode, params);
        // The counter is incremented only after sendSms returns, so a failed send does not use up
        // the daily quota; each increment also resets the 24-hour expiry.
        cacheService.setCacheObject(redisLimitKey,++sendLimit,24, TimeUnit.HOURS);
    }

    @Override
    public boolean checkPhoneCode(String phone,String smsCodeType,String code) {
        Assert.hasText(code,"验证码不能为空!");
        String phoneCodeKey = smsConfig.getSmsVerifyConfig().getRedisKeyPrefix()
                .concat("phone_code_key:")
                .concat(phone)
                .concat(smsCodeType);
        String verCode = cacheService.getCacheObject(phoneCodeKey);
        Assert.notNull(verCode,"验证码已过期，请重新发送后再试!");
        if(!verCode.equals(code)) {
            // 同一验证码输错次数达到上限后作废，需重新发送
            String errorKey = phoneCodeKey.concat(":error:").concat(verCode);
            Integer errorCount = cacheService.getCacheObject(errorKey,0) + 1;
            cacheService.setCacheObject(errorKey,errorCount, smsConfig.getSmsVerifyConfig().getCodeTimeOut(), TimeUnit.MINUTES);
            // Once the limit is reached the code is removed, so even a later correct entry fails
            // with the expired message.
            if(errorCount >= smsConfig.getSmsVerifyConfig().getCheckErrorLimit()) {
                cacheService.deleteObject(phoneCodeKey);
            }
        }
        Assert.isTrue(verCode.equals(code), "验证码错误，请检查后再输入!");
        // 验证码只能使用一次
        cacheService.deleteObject(phoneCodeKey);
        return true;
    }
}

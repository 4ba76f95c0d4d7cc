package cn.zalriza.message.sms.config;

import cn.zalriza.message.sms.entity.SmsTemplateConfig;
import cn.zalriza.message.sms.entity.TencentSmsConfig;
import cn.zalriza.message.sms.enums.LogStorageType;
import cn.zalriza.message.sms.enums.SmsTempConfigEnum;

import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.sms.v20210111.models.SendSmsRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @PackageName：cn.zalriza.message.sms.config
 * @ClassName: SmsConfig
 * @Description: 短信配置类
 */
@ConfigurationProperties(prefix = "xiaobao.message.sms")
@Data
public class SmsConfig {
    /**
     * 存储模式 默认 MySQL
     */
    private String logSaveType = LogStorageType.MYSQL.getCode();
    /**
     * 短信功能的沙箱模式
     */
    private Boolean sandBox = true;
    /**
     * 默认短信厂商
     */
    private String defaultSmsType;
    /**
     * 默认短信模板
     */
    private String defaultSmsTemplateCode;
    /**
     * 默认短信配置存在模式
     */
    private String defaultSmsTempConfig = SmsTempConfigEnum.YML.getCode();
    /**
     * 短信 验证码 相关配置
     */
    private SmsVerifyConfig smsVerifyConfig = new SmsVerifyConfig();
    /**
     * 短信模板信息
     */
    private List<SmsTemplateConfig> smsTemplateConfigs = new ArrayList<>();
    /**
     * 腾讯短信
     */
    private TencentSmsProperties tencent = new TencentSmsProperties();
    /**
     * 阿里云短信
     */
    private AliyunSmsProperties aliyun = new AliyunSmsProperties();

    /**
     * 阿里云短信
     */
    @Data
    public static class AliyunSmsProperties {
        /**
         * 地域ID 默认 'cn-hangzhou'
         */
        private String region = "cn-hangzhou";
        /**
         * AccessKey ID
         */
        private String accessKeyId;
        /**
         * AccessKey Secret
         */
        private String accessKeySecret;
    }

    /**
     * 腾讯短信配置类
     */
    @Data
    public static class TencentSmsProperties {
        /**
         * HttpProfile 腾讯短信 配置信息
         */
        HttpProfile httpProfile = new HttpProfile();

        /**
         * 短信服务配置信息
         */
        private TencentSmsConfig smsConfig = new TencentSmsConfig();
        /**
         * 短信发送信息
         */
        private SendSmsRequest sendConfig = new SendSmsRequest();
    }

    /**
     * 验证码 配置信息
     */
    @Data
    public class SmsVerifyConfig {
        /**
         * 验证码 每天发送限制
         */
        private Integer sendLimitInDay = 5;
        /**
         * 验证码 超时时间设置
         */
        private Integer codeTimeOut = 5;
        /**
         * 验证码 可输错次数，达到后验证码作废
         */
        private Integer checkErrorLimit = 5;
        /**
         * redis 中的 key 前缀
         */
        private String redisKeyPrefix = "xb:sms:verify:";

    }
}

package cn.zalriza.message.mail.config;

import lombok.Data;

import org.springframework.boot.autoconfigure.mail.MailProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @PackageName：cn.zalriza.message.mail.config
 * @ClassName: EmailConfig
 * @Description: 邮件配置类
 */
@ConfigurationProperties(prefix = "xiaobao.message.mail")
@Data
public class EmailConfig {
    /**
     * SMTP 发送配置：host、port、username、password 等
     */
    private MailProperties sendConfig = new MailProperties();
    /**
     * 邮箱 验证码 相关配置
     */
    private EmailVerifyConfig emailVerifyConfig = new EmailVerifyConfig();

    /**
     * 验证码 配置信息
     */
    @Data
    public static class EmailVerifyConfig {
        /**
         * 验证码 每天发送限制
         */
        private Integer sendLimitInDay = 5;
        /**
         * 验证码 超时时间设置（分钟）
         */
        private Integer codeTimeOut = 5;
        /**
         * 验证码 可输错次数，达到后验证码作废
         */
        private Integer checkErrorLimit = 5;
        /**
         * redis 中的 key 前缀
         */
        private String redisKeyPrefix = "xb:mail:verify:";
        /**
         * 默认邮件主题
         */
        private String defaultSubject = "验证码";
        /**
         * 默认发件人，为空时使用 SMTP 用户名
         */
        private String defaultFrom;
    }
}

/*
 * Holds the credentials and region used to build a Tencent Cloud SMS client.
 */
package cn.zalriza.message.sms.entity;

import lombok.Data;

/**
 * 腾讯云短信账号配置
 */
@Data
public class TencentSmsConfig {
    private String secretId;
    private String secretKey;
    /**
     * 地域，默认 ap-guangzhou
     */
    private String region;
}

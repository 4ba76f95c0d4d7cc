/*
 * Lists the supported SMS platforms, each pairing a lowercase code with a display name; Lombok
 * generates getCode and getName.
 */
package cn.zalriza.message.sms.enums;

import lombok.Getter;

@Getter
public enum SmsPlatformEnum {
    /** 腾讯云 */
    TENCENT("tencent", "腾讯云"),
    /** 阿里云 */
    ALIYUN("aliyun", "阿里云"),
    /** 华为云 */
    HUAWEI("huawei", "华为云");

    private final String code;
    private final String name;

    SmsPlatformEnum(final String code, final String name) {
        this.code=code;
        this.name=name;
    }

}

/*
 * Lists where SMS templates come from, configuration or MySQL. The codes yml and mysql are the
 * values the tests set on SmsConfig's defaultSmsTempConfig.
 */
package cn.zalriza.message.sms.enums;

import lombok.Getter;

@Getter
public enum SmsTempConfigEnum {
    /** 配置文件 */
    YML("yml", "配置文件"),
    /** MySQL */
    MYSQL("mysql", "MySQL");

    private final String code;
    private final String name;

    SmsTempConfigEnum(final String code, final String name) {
        this.code=code;
        this.name=name;
    }

}

/*
 * Lists the status codes written to SmsLog.status; the tests read back sent and failed.
 */
package cn.zalriza.message.sms.enums;

import lombok.Getter;

@Getter
public enum SmsStatusEnum {
    /** 已发送 */
    SENT("sent", "已发送"),
    /** 发送失败 */
    FAILED("failed", "发送失败");

    private final String code;
    private final String name;

    SmsStatusEnum(final String code, final String name) {
        this.code=code;
        this.name=name;
    }

}

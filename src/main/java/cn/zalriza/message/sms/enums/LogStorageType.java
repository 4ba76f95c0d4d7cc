/*
 * Lists where SMS logs are stored. Its only constant carries code mysql, the value the tests set
 * on SmsConfig's logSaveType.
 */
package cn.zalriza.message.sms.enums;

import lombok.Getter;

@Getter
public enum LogStorageType {
    /** MySQL */
    MYSQL("mysql", "MySQL");

    private final String code;
    private final String name;

    LogStorageType(final String code, final String name) {
        this.code=code;
        this.name=name;
    }

}

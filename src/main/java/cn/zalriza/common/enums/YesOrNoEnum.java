/*
 * Enum with a single constant, YES, that pairs integer code 1 with a display name.
 */
package cn.zalriza.common.enums;

import lombok.Getter;

@Getter
public enum YesOrNoEnum {
    /** 是 */
    YES(1, "是");

    private final Integer code;
    private final String name;

    YesOrNoEnum(final Integer code, final String name) {
        this.code=code;
        this.name=name;
    }
}

/*
 * Shared regex capturing the key inside each ${key} placeholder of template content.
 */
package cn.zalriza.message.sms.constant;

import java.util.regex.Pattern;

public class SmsConstant {
    /**
     * 正则表达式 用于匹配内容模板中的占位符
     */
    public static Pattern SMS_TEMPLATE_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");
}

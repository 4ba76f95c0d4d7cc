/*
 * MyBatis-Plus entity for table xb_sms_log. The tests find one row per phone for each send,
 * holding the platform, the rendered content, the status, the gateway error code and message, the
 * send time and the template id.
 */
package cn.zalriza.message.sms.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 短信发送日志
 */
@Data
@TableName("xb_sms_log")
public class SmsLog {
    @TableId
    private Long id;
    private String platform;
    private String phone;
    private String content;
    /**
     * Holds an SmsStatusEnum code; the tests read back sent and failed.
     */
    private String status;
    private String errorMessage;
    private String errorCode;
    private LocalDateTime sendTime;
    private String templateId;
}

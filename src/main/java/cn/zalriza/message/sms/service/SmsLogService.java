package cn.zalriza.message.sms.service;

import cn.zalriza.message.sms.entity.SmsLog;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

/**
 * <p>
 * 短信发送日志 服务类
 * </p>
 *
 */
public interface SmsLogService extends IService<SmsLog> {
    /**
     * 保存短信发送日志
     */
    void saveSmsLogs(List<SmsLog> logs);
}

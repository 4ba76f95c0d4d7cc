/*
 * Persists SMS send logs according to the configured storage type: a batch insert through
 * MyBatis-Plus when it is MySQL, otherwise one JSON info log line per entry.
 */
package cn.zalriza.message.sms.service.impl;

import cn.zalriza.message.sms.config.SmsConfig;
import cn.zalriza.message.sms.dao.SmsLogMapper;
import cn.zalriza.message.sms.entity.SmsLog;
import cn.zalriza.message.sms.enums.LogStorageType;
import cn.zalriza.message.sms.service.SmsLogService;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 短信发送日志 服务实现类
 * </p>
 *
 */
@Service
public class SmsLogServiceImpl extends ServiceImpl<SmsLogMapper, SmsLog> implements SmsLogService {

    private static final Logger log = LoggerFactory.getLogger(SmsLogServiceImpl.class);
    @Autowired
    private SmsConfig smsConfig;

    @Override
    public void saveSmsLogs(List<SmsLog> logs) {
        // The constant is the receiver, so a null or unrecognized storage type falls through to
        // the logging branch rather than failing.
        if(LogStorageType.MYSQL.getCode().equalsIgnoreCase(smsConfig.getLogSaveType())) {
            saveBatch(logs);
        }else{
            for(SmsLog smsLog:logs){
                log.info("短信发送日志："+ JSON.toJSONString(smsLog));
            }
        }
    }
}

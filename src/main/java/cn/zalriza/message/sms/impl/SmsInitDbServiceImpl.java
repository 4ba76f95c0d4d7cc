/*
 * Creates SMS database tables on demand, with configuration deciding which ones: the template
 * table is created and seeded only when templates are configured to live in MySQL, and the
 * send-log table only when logs are stored in MySQL.
 */
package cn.zalriza.message.sms.impl;

import cn.zalriza.data.mysql.service.TableInitService;
import cn.zalriza.message.sms.config.SmsConfig;
import cn.zalriza.message.sms.dao.SmsLogMapper;
import cn.zalriza.message.sms.dao.SmsTemplateMapper;
import cn.zalriza.message.sms.enums.LogStorageType;
import cn.zalriza.message.sms.enums.SmsTempConfigEnum;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 短信一键建表数据
 */
@Service
public class SmsInitDbServiceImpl implements TableInitService {

    @Autowired
    private SmsTemplateMapper templateMapper;
    @Autowired
    private SmsLogMapper smsLogMapper;

    @Autowired
    private SmsConfig smsConfig;

    @Override
    public void initTable() {
        // Fixed prefix passed to each mapper call below.
        String tablePrefix = "xb_";
        if(smsConfig.getDefaultSmsTempConfig().equalsIgnoreCase(SmsTempConfigEnum.MYSQL.getCode())){
            templateMapper.initDbConfig(tablePrefix);
            // Seed rows go in only after the table-creation call above.
            templateMapper.insertTempData(tablePrefix);
        }
        if(smsConfig.getLogSaveType().equalsIgnoreCase(LogStorageType.MYSQL.getCode())){
            smsLogMapper.initDbConfig(tablePrefix);
        }
    }

    @Override
    public String getCreateTableSql() {
        return null;
    }
}

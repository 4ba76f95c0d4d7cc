/*
 * Drives the message services in sequence through beans taken from the started context. Tables are
 * created first because the SMS log query that follows reads from the database. The context is
 * closed at the end.
 */
package cn.zalriza;

import cn.zalriza.data.mysql.service.TableInitService;
import cn.zalriza.message.mail.service.XbEmailService;
import cn.zalriza.message.sms.entity.SmsLog;
import cn.zalriza.message.sms.service.SmsLogService;
import cn.zalriza.message.sms.service.SmsService;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：作为 Spring Boot 应用扫描 cn.zalriza，建表，沙箱模式发送一条短信验证码并打印短信日志，再发送一封邮件验证码
 */
@SpringBootApplication
public class MessageExample {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(MessageExample.class, args);
        context.getBean(TableInitService.class).initTable();
        String phone = "13800138000";
        // The arguments are the phone, the code type and the template name code; a later check has
        // to pass the same type, since codes are stored per type.
        context.getBean(SmsService.class).sendSmsCode(phone, "login", "tencent_verify_code");
        // Prints every log row stored for this phone, including rows from earlier runs.
        context.getBean(SmsLogService.class).list(Wrappers.<SmsLog>lambdaQuery().eq(SmsLog::getPhone, phone))
                .forEach(System.out::println);
        // The null subject falls back to EmailConfig's defaultSubject, as MailJobsTest asserts.
        context.getBean(XbEmailService.class).sendEmailCode("user@xiaobao.test", "login", null, null);
        System.out.println("邮件验证码已发送至 user@xiaobao.test");
        // Closing the context shuts down its beans and lets the JVM exit.
        context.close();
    }
}

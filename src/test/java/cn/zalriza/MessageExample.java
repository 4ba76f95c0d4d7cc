package cn.zalriza;

import cn.zalriza.data.mysql.service.TableInitService;
import cn.zalriza.message.sms.service.SmsLogService;
import cn.zalriza.message.sms.service.SmsService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：作为 Spring Boot 应用扫描 cn.zalriza，建表，沙箱模式发送一条短信验证码并打印短信日志
 */
@SpringBootApplication
public class MessageExample {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(MessageExample.class, args);
        context.getBean(TableInitService.class).initTable();
        context.getBean(SmsService.class).sendSmsCode("13800138000", "login", "tencent_verify_code");
        context.getBean(SmsLogService.class).list().forEach(System.out::println);
        context.close();
    }
}

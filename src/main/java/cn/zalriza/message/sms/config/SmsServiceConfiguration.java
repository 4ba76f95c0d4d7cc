package cn.zalriza.message.sms.config;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * @PackageName：cn.zalriza.message.sms.config
 * @ClassName: SmsServiceConfiguration
 */
@Configuration
//配置短信配置文件信息
@EnableConfigurationProperties(SmsConfig.class)
// 扫描自己的包
@ComponentScan(basePackages = {"cn.zalriza.message.sms"})
// mybatis 加载 Mapper 映射文件
@MapperScan(value = {"cn.zalriza.message.sms.dao"})
public class SmsServiceConfiguration {
}

/*
 * Binds EmailConfig and registers three beans: the XbEmailService implementation, a JavaMailSender
 * built from EmailConfig.sendConfig, and a classpath Thymeleaf resolver for template names ending
 * in .html. The mail sender copies its SMTP settings when the bean is created, so later changes to
 * EmailConfig do not reach it.
 */
package cn.zalriza.message.mail.config;

import cn.zalriza.message.mail.service.XbEmailService;
import cn.zalriza.message.mail.service.impl.XbEmailServiceImpl;

import java.util.Collections;

import org.springframework.boot.autoconfigure.mail.MailProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;
import org.thymeleaf.templateresolver.ITemplateResolver;

/**
 * @PackageName：cn.zalriza.message.mail.config
 * @ClassName: EmailServiceConfiguration
 */
@Configuration
//配置邮件配置文件信息
@EnableConfigurationProperties(EmailConfig.class)
public class EmailServiceConfiguration {

    @Bean
    public XbEmailService xbEmailService() {
        return new XbEmailServiceImpl();
    }

    /**
     * 按 sendConfig 构建邮件发送器
     */
    @Bean
    public JavaMailSender javaMailSender(EmailConfig emailConfig) {
        MailProperties sendConfig = emailConfig.getSendConfig();
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(sendConfig.getHost());
        // The port is set only when one is configured; otherwise JavaMailSenderImpl keeps its own
        // default.
        if (sendConfig.getPort() != null) {
            sender.setPort(sendConfig.getPort());
        }
        sender.setUsername(sendConfig.getUsername());
        sender.setPassword(sendConfig.getPassword());
        sender.setProtocol(sendConfig.getProtocol());
        // MailProperties holds the encoding as a Charset, and only its name is passed on; a null
        // encoding in configuration would throw NullPointerException here.
        sender.setDefaultEncoding(sendConfig.getDefaultEncoding().name());
        // Extra JavaMail session properties from configuration, such as SMTP auth or TLS flags,
        // are copied onto the sender.
        sender.getJavaMailProperties().putAll(sendConfig.getProperties());
        return sender;
    }

    /**
     * 带后缀的模板名（如 mail/sendCode.html）按原名在 classpath 的 templates/ 下查找，
     * 不带后缀的交给 Spring Boot 默认的解析器
     */
    @Bean
    public ITemplateResolver mailTemplateResolver() {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        // With this prefix and no suffix, a name like sendCode.html is loaded from
        // templates/sendCode.html on the classpath.
        resolver.setPrefix("templates/");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding("UTF-8");
        // Only names matching *.html are claimed, so a name like greeting falls through to
        // resolvers consulted later.
        resolver.setResolvablePatterns(Collections.singleton("*.html"));
        // Order 0 puts this resolver ahead of resolvers with higher order values.
        resolver.setOrder(0);
        return resolver;
    }
}

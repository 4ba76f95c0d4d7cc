/*
 * Sends mail through Spring's JavaMailSender, and issues and checks six-digit email verification
 * codes held in a cache. sendSimpleEmail and sendEmail stamp a sent date and send.
 * sendThymeleafEmail renders a template from a parameter map and then hands the helper to
 * sendEmail. sendEmailCode checks a per-address daily counter, caches a code under a key built
 * from prefix, address and code type, mails it through a template under "mail/", then raises the
 * counter. checkEmailCode reads the same key, counts wrong attempts and deletes the code on
 * success or once the error limit is reached.
 */
package cn.zalriza.message.mail.service.impl;

import cn.zalriza.base.exception.BizException;
import cn.zalriza.data.cache.service.CacheService;
import cn.zalriza.message.mail.config.EmailConfig;
import cn.zalriza.message.mail.service.XbEmailService;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.Assert;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

public class XbEmailServiceImpl implements XbEmailService {

    @Autowired
    private JavaMailSender javaEmailSender;
    @Autowired
    private TemplateEngine templateEngine;
    @Autowired
    private EmailConfig emailConfig;
    @Autowired(required = false)
    private CacheService cacheService;

    @Override
    public void sendSimpleEmail(SimpleMailMessage message) {
        // A date the caller already set is kept; only a missing one is filled with the current
        // time.
        if(message.getSentDate()==null)
            message.setSentDate(new Date());
        javaEmailSender.send(message);
    }

    @Override
    public MimeMessageHelper getMimeMessageHelper() {
        MimeMessage mimeMessage = javaEmailSender.createMimeMessage();
        MimeMessageHelper helper = null;
        try{
             // The true flag builds a multipart message, so callers can add attachments or inline
             // parts before passing the helper to sendEmail.
             helper = new MimeMessageHelper(mimeMessage,true);
        }catch ( MessagingException e){
            e.printStackTrace();
            throw  new BizException("邮件构建失败,请联系管理员");
        }
        return helper;
    }

    @Override
    public void sendEmail(MimeMessageHelper helper){
        try{
            // Unlike sendSimpleEmail, this always overwrites any date already on the helper with
            // now.
            helper.setSentDate(new Date());
            javaEmailSender.send(helper.getMimeMessage());
        }catch (  MessagingException e){
            e.printStackTrace();
            throw  new BizException("邮件发送失败,请联系管理员");
        }
    }
    @Override
    public void sendThymeleafEmail(MimeMessageHelper helper, Map<String,Object> params, String templateName) {
        Context context = new Context();
        // Each map entry becomes a template variable under its own key; a null map throws a
        // NullPointerException here.
        params.entrySet().forEach(s->context.setVariable(s.getKey(),s.getValue()));
        String process = templateEngine.process(templateName, context);
        try {
            // The true flag marks the rendered text as HTML.
            helper.setText(process,true);
        } catch (MessagingException e) {
            e.printStackTrace();
            throw  new BizException("邮件构建失败,请联系管理员");
        }
        sendEmail(helper);
    }

    @Override
    public void sendEmailCode(String mail,String smsCodeType,String smsTemplateCode,String subject){
        Assert.hasText(mail,"邮箱不能为空!");
        Assert.hasText(smsCodeType,"邮箱发送类型不能为空");
        Integer  configLimit = emailConfig.getEmailVerifyConfig().getSendLimitInDay();

        String redisLimitKey = emailConfig.getEmailVerifyConfig().getRedisKeyPrefix().concat("send_limit:").concat(mail).concat(String.valueOf(LocalDateTime.now().getDayOfMonth()));
        // A missing counter reads as 0, so the first send of the day passes whenever the
        // configured limit is above zero.
        Integer sendLimit = cacheService.getCacheObject(redisLimitKey,0);
        Assert.isTrue(sendLimit<configLimit,"邮箱发送条数已超过当日限制，请稍后再试!");

        // six-digit verification code
        int i = new SecureRandom().nextInt(999999-100000) + 100000;
        //邮箱验证码缓存
        String mailCodeKey=emailConfig.getEmailVerifyConfig().getRedisKeyPrefix().concat("mail_code_key:").concat(mail).concat(smsCodeType);
        // The code is stored as a String for the equals check in checkEmailCode. The key includes
        // smsCodeType, so codes for different purposes do not overwrite each other.
        // nextInt(899999) gives 0..899998, so the code lies in 100000..999998.
        cacheService.setCacheObject(mailCodeKey,String.valueOf(i),emailConfig.getEmailVerifyConfig().getCodeTimeOut(),TimeUnit.MINUTES);
        HashMap<String, Object> params = new HashMap<>();
        // The template reads the code from the variable named smsTemplateCode.
        params.put("smsTemplateCode",i);
        sendEmailCode(mail,smsTemplateCode,params,subject);
        // The counter is raised only after sending returns; a failed send throws first and is not
        // counted, though its code stays cached.
        sendLimit++;
        // Each send resets the counter's lifetime to 24 hours.
        cacheService.setCacheObject(redisLimitKey,sendLimit,24, TimeUnit.HOURS);
    }

    private void sendEmailCode(String mail,String smsTemplateCode,HashMap<String, Object> params,String subject){
        MimeMessageHelper helper = getMimeMessageHelper();
        try{
            if(StringUtils.isBlank(subject))
                subject = emailConfig.getEmailVerifyConfig().getDefaultSubject();
            helper.setSubject(subject);
            if(StringUtils.isBlank(emailConfig.getEmailVerifyConfig().getDefaultFrom()))
                helper.setFrom(emailConfig.getSendConfig().getUsername());
            else
                helper.setFrom(emailConfig.getEmailVerifyConfig().getDefaultFrom());
            helper.setTo(mail);
            Context context = new Context();
            params.entrySet().forEach(s->context.setVariable(s.getKey(),s.getValue()));
            // A blank name becomes "mail/sendCode.html", and "verify.html" becomes
            // "mail/verify.html", so names with or without the suffix resolve alike.
            if(StringUtils.isBlank(smsTemplateCode)){
                smsTemplateCode="sendCode";
            }
            if(smsTemplateCode.endsWith(".html")){
                smsTemplateCode=smsTemplateCode.substring(0,smsTemplateCode.lastIndexOf("."));
            }
            String process = templateEngine.process("mail/"+smsTemplateCode+".html", context);
            helper.setText(process,true);
            sendEmail(helper);

        }catch (  IllegalArgumentException e){
            e.printStackTrace();
            // Only this branch appends the exception message to the error text.
            throw  new BizException("邮件发送失败,请联系管理员"+e.getMessage());
        }catch (  MessagingException e){
            e.printStackTrace();
            throw  new BizException("邮件发送失败,请联系管理员");
        }
    }

    @Override
    public boolean checkEmailCode(String mail, String smsCodeType, String code){
        Assert.hasText(code,"验证码不能为空!");
        //邮箱验证码缓存
        String mailCodeKey=emailConfig.getEmailVerifyConfig().getRedisKeyPrefix().concat("mail_code_key:").concat(mail).concat(smsCodeType);
        String verCode = cacheService.getCacheObject(mailCodeKey);
        // A missing entry means the code expired, was never sent, was used or was guessed wrong too
        // often. Every failure throws, so the method never returns false.
        Assert.notNull(verCode,"验证码已过期，请重新发送后再试!");
        if(!verCode.equals(code)) {
            // 同一验证码输错次数达到上限后作废，需重新发送
            String errorKey=mailCodeKey.concat(":error:").concat(verCode);
            Integer errorCount = cacheService.getCacheObject(errorKey,0) + 1;
            cacheService.setCacheObject(errorKey,errorCount,emailConfig.getEmailVerifyConfig().getCodeTimeOut(),TimeUnit.MINUTES);
            // With a limit of 3, the third wrong entry deletes the code, and later checks fail as
            // expired until a new code is sent.
            if(errorCount >= emailConfig.getEmailVerifyConfig().getCheckErrorLimit())
                cacheService.deleteObject(mailCodeKey);
        }
        // This check is placed after the counting, so a wrong code is recorded before the
        // exception is thrown.
        Assert.isTrue(verCode.equals(code),"验证码错误，请检查后再输入!");
        // 验证码只能使用一次
        cacheService.deleteObject(mailCodeKey);
        return true;
    }
}

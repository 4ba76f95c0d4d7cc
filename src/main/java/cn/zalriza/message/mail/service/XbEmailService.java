/*
 * Declares mail operations over Spring mail types: sending plain messages, obtaining and sending
 * MIME message helpers, sending a helper with a named template and a model map, and sending and
 * checking codes keyed by address and code type.
 */
package cn.zalriza.message.mail.service;

import java.util.Map;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

public interface XbEmailService {

    void sendSimpleEmail(SimpleMailMessage simpleMailMessage);

    MimeMessageHelper getMimeMessageHelper();

    void sendEmail(MimeMessageHelper mimeMessageHelper);

    void sendThymeleafEmail(MimeMessageHelper mimeMessageHelper, Map<String, Object> map, String templateName);

    void sendEmailCode(String mail, String smsCodeType, String smsTemplateCode, String subject);

    public boolean checkEmailCode(String mail, String smsCodeType, String code);

}

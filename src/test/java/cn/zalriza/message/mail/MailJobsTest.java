/*
 * Sends mail through the injected XbEmailService to an in-process GreenMail SMTP server and
 * inspects what arrives. It covers simple, attachment and Thymeleaf messages, then the
 * verification code flow: the code in the body, its Redis key and TTL, wrong, repeated and
 * cross-type checks, the error limit, and the daily send limit. Codes and counters persist in
 * Redis between tests, so each code test uses new random addresses.
 */
package cn.zalriza.message.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zalriza.message.mail.config.EmailConfig;
import cn.zalriza.message.mail.service.XbEmailService;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * 邮件各项功能，经示例应用装配的 Spring 容器，GreenMail 收信
 */
@SpringBootTest
class MailJobsTest {

    /**
     * The tests read received messages from index 0, so each test relies on starting with an empty
     * inbox. The code test asserts this user as the From address, so it must equal the configured
     * SMTP username.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("noreply@xiaobao.test", "secret"));

    @Autowired
    private XbEmailService xbEmailService;
    @Autowired
    private EmailConfig emailConfig;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * A random address per call keeps the Redis code and daily counter of one test apart from
     * every other test.
     */
    static String newMail() {
        return UUID.randomUUID() + "@xiaobao.test";
    }

    /** 邮件中各文本部分解码后的内容 */
    static String text(Part part) throws Exception {
        // Walks the MIME tree depth-first and joins the leaf contents in part order, so nested
        // body parts and text attachments are all included.
        if (part.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getContent();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(text(multipart.getBodyPart(i)));
            }
            return text.toString();
        }
        // Text leaves decode to a String; String.valueOf also covers other content types without a
        // cast.
        return String.valueOf(part.getContent());
    }

    /**
     * Sends one message twice, first with a fixed sent date and then with none, to show that a
     * caller's date is kept and the current time is filled in otherwise.
     */
    @Test
    void simpleMailKeepsCallersSentDate() throws Exception {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom("noreply@xiaobao.test");
        message.setTo("user@xiaobao.test");
        message.setSubject("简单邮件");
        message.setText("正文");
        // This value has no millisecond part, which the equality check below needs, because the
        // mail Date header keeps only whole seconds.
        Date sentDate = new Date(1_600_000_000_000L);
        message.setSentDate(sentDate);
        xbEmailService.sendSimpleEmail(message);
        // Reusing the same message with the date cleared makes the second send take the fill-in
        // path.
        message.setSentDate(null);
        xbEmailService.sendSimpleEmail(message);
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length, "应收到两封邮件");
        assertEquals(sentDate, received[0].getSentDate(), "调用方设置的发送时间应保留");
        // This holds only while the current time is later than the fixed instant.
        assertTrue(received[1].getSentDate().after(sentDate), "未设置时填入当前时间");
        // trim drops line endings that transport encoding may add around the body.
        assertEquals("正文", text(received[0]).trim(), "正文应送达");
    }

    /**
     * addAttachment throws unless the helper is multipart, so the helper from getMimeMessageHelper
     * must be created in multipart mode.
     */
    @Test
    void multipartMailWithAttachment() throws Exception {
        MimeMessageHelper helper = xbEmailService.getMimeMessageHelper();
        helper.setFrom("noreply@xiaobao.test");
        helper.setTo("user@xiaobao.test");
        helper.setSubject("附件邮件");
        helper.setText("<b>你好</b>", true);
        helper.addAttachment("report.txt", new ByteArrayResource("报表".getBytes()));
        xbEmailService.sendEmail(helper);
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("附件邮件", received.getSubject());
        Multipart multipart = (Multipart) received.getContent();
        // The root multipart holds the body part and then the attachment, which is why the
        // attachment is at index 1.
        assertEquals(2, multipart.getCount(), "正文与附件两部分");
        assertEquals("report.txt", multipart.getBodyPart(1).getFileName(), "附件名应保留");
        // text descends into nested parts, so the HTML is found even when the body is wrapped in a
        // multipart of its own.
        assertTrue(text(received).contains("<b>你好</b>"), "HTML 正文应送达");
    }

    /**
     * The template name greeting has no .html suffix, so the classpath resolver from
     * EmailServiceConfiguration does not claim it; both map entries must appear in the rendered
     * body.
     */
    @Test
    void thymeleafMailFillsVariables() throws Exception {
        MimeMessageHelper helper = xbEmailService.getMimeMessageHelper();
        helper.setFrom("noreply@xiaobao.test");
        helper.setTo("user@xiaobao.test");
        helper.setSubject("模板邮件");
        xbEmailService.sendThymeleafEmail(helper, Map.of("name", "小宝", "order", "A-42"), "greeting");
        String body = text(greenMail.getReceivedMessages()[0]);
        assertTrue(body.contains("小宝") && body.contains("A-42"), "两个变量都应填入模板");
    }

    /**
     * Traces one code through wrong, correct, reused and wrong-type checks, then shows a second
     * code voided by the error limit.
     */
    @Test
    void mailCodeSentAndChecked() throws Exception {
        String mail = newMail();
        xbEmailService.sendEmailCode(mail, "login", null, null);
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("验证码", received.getSubject(), "默认主题");
        assertEquals("noreply@xiaobao.test", received.getFrom()[0].toString(), "无默认发件人时用 SMTP 用户名");
        // The first run of six digits is taken as the code, so the default template must not
        // contain an earlier six-digit number.
        Matcher matcher = Pattern.compile("(\\d{6})").matcher(text(received));
        assertTrue(matcher.find(), "邮件应含六位验证码");
        String code = matcher.group(1);
        // The key is xb:mail:verify:, then mail_code_key:, the address and the type, with no
        // separator between address and type. getExpire returns seconds, so 0 < ttl <= 300 matches
        // the 5-minute default and rules out -1 (no expiry) and -2 (no key).
        long ttl = redisTemplate.getExpire("xb:mail:verify:mail_code_key:" + mail + "login");
        assertTrue(ttl > 0 && ttl <= 300, "验证码应在 5 分钟后过期");
        // A wrong code throws but leaves the stored code usable, with one error counted.
        IllegalArgumentException wrong = assertThrows(IllegalArgumentException.class,
                () -> xbEmailService.checkEmailCode(mail, "login", "000000"));
        assertEquals("验证码错误，请检查后再输入!", wrong.getMessage());
        // A correct check returns true and consumes the code.
        assertTrue(xbEmailService.checkEmailCode(mail, "login", code), "输错一次后正确的验证码仍应通过");
        IllegalArgumentException used = assertThrows(IllegalArgumentException.class,
                () -> xbEmailService.checkEmailCode(mail, "login", code));
        assertEquals("验证码已过期，请重新发送后再试!", used.getMessage(), "验证码只能使用一次");
        // Another type reads another key, so a valid login code reads as expired for register.
        IllegalArgumentException expired = assertThrows(IllegalArgumentException.class,
                () -> xbEmailService.checkEmailCode(mail, "register", code));
        assertEquals("验证码已过期，请重新发送后再试!", expired.getMessage());

        // A new address starts with its own code and a zero error count.
        String other = newMail();
        xbEmailService.sendEmailCode(other, "login", null, null);
        // This is the second message received in this test, hence index 1.
        Matcher otherMatcher = Pattern.compile("(\\d{6})").matcher(text(greenMail.getReceivedMessages()[1]));
        assertTrue(otherMatcher.find(), "邮件应含六位验证码");
        // With EmailConfig defaults this makes 5 wrong attempts; after exactly checkErrorLimit of
        // them, even the correct code is rejected.
        for (int i = 0; i < emailConfig.getEmailVerifyConfig().getCheckErrorLimit(); i++) {
            assertThrows(IllegalArgumentException.class, () -> xbEmailService.checkEmailCode(other, "login", "000000"));
        }
        assertThrows(IllegalArgumentException.class, () -> xbEmailService.checkEmailCode(other, "login", otherMatcher.group(1)),
                "输错次数达到上限后验证码应作废");
    }

    /**
     * Sends sendLimitInDay codes (5 by EmailConfig default) to one address and expects the next
     * one to be refused.
     */
    @Test
    void mailCodeDailyLimit() {
        String mail = newMail();
        for (int i = 0; i < emailConfig.getEmailVerifyConfig().getSendLimitInDay(); i++) {
            // The explicit template and subject cover the non-default arguments; sendCode.html is
            // loaded from templates/ by the classpath resolver.
            xbEmailService.sendEmailCode(mail, "login", "sendCode.html", "主题");
        }
        // The refusal ignores the template and subject, and it is counted per address, which the
        // random address isolates.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> xbEmailService.sendEmailCode(mail, "login", null, null));
        assertEquals("邮箱发送条数已超过当日限制，请稍后再试!", e.getMessage());
    }
}

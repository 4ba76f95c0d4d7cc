/*
 * Runs the Tencent and Aliyun senders with sandbox mode off, after redirecting the Aliyun endpoint
 * for the configured region to a local address. Each test then checks the SmsLog row for each
 * phone. Success stores status sent, while failure stores status failed with the gateway's code
 * and message and raises a RuntimeException.
 */
package cn.zalriza.message.sms;

import static cn.zalriza.message.sms.SmsJobsTest.codeParams;
import static cn.zalriza.message.sms.SmsJobsTest.newPhone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.zalriza.data.mysql.service.TableInitService;
import cn.zalriza.message.sms.config.SmsConfig;
import cn.zalriza.message.sms.entity.SmsLog;
import cn.zalriza.message.sms.service.AliyunSmsService;
import cn.zalriza.message.sms.service.SmsLogService;
import cn.zalriza.message.sms.service.TencentSmsService;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;
import com.aliyuncs.profile.DefaultProfile;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 真实发送（关闭沙箱），经 stubs/SmsGateway.java 替身网关（127.0.0.1:18080）
 */
@SpringBootTest
class SmsGatewayTest {

    @Autowired
    private TencentSmsService tencentSmsService;
    @Autowired
    private AliyunSmsService aliyunSmsService;
    @Autowired
    private SmsLogService smsLogService;
    @Autowired
    private SmsConfig smsConfig;
    @Autowired
    private TableInitService tableInitService;

    /**
     * Creates the tables first so log rows can be written and queried.
     */
    @BeforeEach
    void realMode() {
        tableInitService.initTable();
        // SmsConfig is a shared singleton bean, so the flag is restored in sandboxMode, which
        // JUnit runs even when a test fails.
        smsConfig.setSandBox(false);
        // The endpoint is registered statically for product Dysmsapi in this region, so it also
        // applies to clients built later, including the one in
        // aliyunRefusedRequestLogsClientError.
        DefaultProfile.addEndpoint(smsConfig.getAliyun().getRegion(), "Dysmsapi", "127.0.0.1:18080");
    }

    @AfterEach
    void sandboxMode() {
        smsConfig.setSandBox(true);
    }

    /**
     * Fails unless exactly one row exists, which also shows that a batch writes one row per phone
     * and that a failure adds no second row.
     */
    SmsLog onlyLog(String phone) {
        List<SmsLog> logs = smsLogService.list(Wrappers.<SmsLog>lambdaQuery().eq(SmsLog::getPhone, phone));
        assertEquals(1, logs.size(), "每个手机号一条日志");
        return logs.get(0);
    }

    @Test
    void tencentRealSend() {
        List<String> phones = List.of(newPhone(), newPhone());
        // These tests rely on index 0 being the Tencent template and index 1 the Aliyun one.
        tencentSmsService.sendSms(smsConfig.getSmsTemplateConfigs().get(0), phones, codeParams("246810"));
        for (String phone : phones) {
            SmsLog log = onlyLog(phone);
            assertEquals("sent", log.getStatus(), "网关回执 Ok 记为已发送");
            assertNull(log.getErrorMessage(), "真实发送无沙箱信息");
        }

        // Appending x gives a number the gateway rejects; with a single-phone batch the whole call
        // throws.
        String malformed = newPhone() + "x";
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> tencentSmsService.sendSms(smsConfig.getSmsTemplateConfigs().get(0), List.of(malformed), codeParams("1")));
        // Tencent passes the gateway message through unchanged, while the Aliyun sender below
        // prefixes text of its own.
        assertEquals("incorrect number format", e.getMessage(), "单个手机号失败时抛出网关信息");
        SmsLog failed = onlyLog(malformed);
        assertEquals("failed", failed.getStatus());
        assertEquals("InvalidParameterValue.IncorrectPhoneNumber", failed.getErrorCode(), "记录网关的错误码");
        assertEquals("incorrect number format", failed.getErrorMessage(), "记录网关的错误信息");
    }

    @Test
    void aliyunRealSend() {
        List<String> phones = List.of(newPhone(), newPhone());
        aliyunSmsService.sendSms(smsConfig.getSmsTemplateConfigs().get(1), phones, codeParams("135790"));
        phones.forEach(phone -> assertEquals("sent", onlyLog(phone).getStatus(), "网关回执 OK 记为已发送"));

        String malformed = newPhone() + "x";
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> aliyunSmsService.sendSms(smsConfig.getSmsTemplateConfigs().get(1), List.of(malformed), codeParams("1")));
        // The message is a fixed prefix, then the gateway message, then the number.
        assertEquals("短信发送失败: 非法手机号: " + malformed, e.getMessage());
        SmsLog failed = onlyLog(malformed);
        assertEquals("failed", failed.getStatus());
        assertEquals("isv.MOBILE_NUMBER_ILLEGAL", failed.getErrorCode(), "记录网关的错误码");
    }

    /**
     * Calls the overload that takes a prebuilt client and request. The request has no sign name,
     * so the gateway refuses it outright, and the log stores the exception's error code and its
     * message.
     */
    @Test
    void aliyunRefusedRequestLogsClientError() {
        String phone = newPhone();
        SendSmsRequest request = new SendSmsRequest();
        request.setPhoneNumbers(phone);
        request.setTemplateCode("SMS_1000002");
        SmsConfig.AliyunSmsProperties aliyun = smsConfig.getAliyun();
        // Built from the configured region and credentials, so the endpoint registered in realMode
        // applies to this client.
        DefaultAcsClient client = new DefaultAcsClient(DefaultProfile.getProfile(aliyun.getRegion(), aliyun.getAccessKeyId(), aliyun.getAccessKeySecret()));
        RuntimeException e = assertThrows(RuntimeException.class, () -> aliyunSmsService.sendSms(client, request, "无签名"));
        SmsLog failed = onlyLog(phone);
        assertEquals("MissingSignName", failed.getErrorCode(), "记录网关拒绝的错误码");
        assertEquals("failed", failed.getStatus());
        // The thrown RuntimeException wraps the client exception, and the logged message equals
        // that cause's message.
        assertEquals(e.getCause().getMessage(), failed.getErrorMessage(), "记录异常信息");
    }
}

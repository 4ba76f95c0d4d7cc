/*
 * Exercises the SMS services in sandbox mode, where each send is logged as sent with message
 * sandbox_msg. It covers table creation and seeding, default and chosen templates from
 * configuration or MySQL, the batch size limit, template selection errors, the verification code
 * lifecycle in Redis, the lower-level send forms of each platform, logging to the application log,
 * and placeholder conversion per platform. Changes to the shared SmsConfig are reset after each
 * test, and random phones keep database rows and Redis counters apart between tests.
 */
package cn.zalriza.message.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zalriza.data.mysql.service.TableInitService;
import cn.zalriza.message.sms.config.SmsConfig;
import cn.zalriza.message.sms.dao.SmsTemplateMapper;
import cn.zalriza.message.sms.entity.SmsLog;
import cn.zalriza.message.sms.entity.SmsTemplateConfig;
import cn.zalriza.message.sms.entity.TencentSmsConfig;
import cn.zalriza.message.sms.service.AliyunSmsService;
import cn.zalriza.message.sms.service.SmsLogService;
import cn.zalriza.message.sms.service.SmsService;
import cn.zalriza.message.sms.service.TencentSmsService;
import cn.zalriza.message.sms.service.impl.AliyunSmsServiceImpl;
import cn.zalriza.message.sms.service.impl.TencentSmsServiceImpl;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.profile.DefaultProfile;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 短信各项功能（沙箱模式），经示例应用装配的 Spring 容器
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class SmsJobsTest {

    @Autowired
    private SmsService smsService;
    @Autowired
    private TencentSmsService tencentSmsService;
    @Autowired
    private AliyunSmsService aliyunSmsService;
    @Autowired
    private SmsLogService smsLogService;
    @Autowired
    private SmsTemplateMapper smsTemplateMapper;
    @Autowired
    private TableInitService tableInitService;
    @Autowired
    private SmsConfig smsConfig;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @BeforeEach
    void initTable() {
        // Runs before every test so both tables exist; repeated calls do not duplicate seed rows,
        // as initTableCreatesBothTablesAndSeedsOnce shows.
        tableInitService.initTable();
    }

    @AfterEach
    void restoreConfig() {
        // These are the codes of LogStorageType.MYSQL and SmsTempConfigEnum.YML; tests that switch
        // the settings rely on this reset.
        smsConfig.setLogSaveType("mysql");
        smsConfig.setDefaultSmsTempConfig("yml");
    }

    static String newPhone() {
        // 100000000 plus a value in [0, 900000000) stays within 100000000 to 999999999, so with
        // the 13 prefix the result always has 11 digits.
        return "13" + (100000000 + ThreadLocalRandom.current().nextInt(900000000));
    }

    /**
     * Returns a HashMap because the send methods take HashMap, not Map.
     */
    static HashMap<String, Object> codeParams(Object code) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        return params;
    }

    List<SmsLog> logs(String phone) {
        return smsLogService.list(Wrappers.<SmsLog>lambdaQuery().eq(SmsLog::getPhone, phone));
    }

    /**
     * Drops both tables, sources templates from mysql and runs initTable twice; an empty log table
     * and exactly two seed rows, one of them aliyun, show seeding is not repeated.
     */
    @Test
    void initTableCreatesBothTablesAndSeedsOnce() {
        jdbcTemplate.execute("DROP TABLE IF EXISTS xb_sms_template");
        jdbcTemplate.execute("DROP TABLE IF EXISTS xb_sms_log");
        smsConfig.setDefaultSmsTempConfig("mysql");
        tableInitService.initTable();
        tableInitService.initTable();
        assertEquals(0, smsLogService.count(), "日志表应已建好且为空");
        assertEquals(2, smsTemplateMapper.selectCount(null), "种子模板只应插入一次");
        assertEquals(1, smsTemplateMapper.selectCount(Wrappers.<SmsTemplateConfig>lambdaQuery()
                .eq(SmsTemplateConfig::getTemplateType, "aliyun")), "每个平台一条种子模板");
    }

    /**
     * The string, map and list overloads each fall back to the default template, which resolves to
     * the tencent platform.
     */
    @Test
    void sendWithDefaultTemplate() {
        String phone = newPhone();
        smsService.sendSms(phone, "123456");
        List<SmsLog> logs = logs(phone);
        assertEquals(1, logs.size(), "应有一条短信日志");
        assertEquals("tencent", logs.get(0).getPlatform(), "默认平台为腾讯云");
        assertEquals("sent", logs.get(0).getStatus(), "沙箱发送状态为已发送");
        // The sign in brackets is placed before the template content filled with the code.
        assertEquals("【小宝】您的验证码为：123456，5分钟内有效。", logs.get(0).getContent(), "内容应为签名加填充后的模板");

        String other = newPhone();
        smsService.sendSms(other, codeParams("654321"));
        assertTrue(logs(other).get(0).getContent().contains("654321"), "参数应填入模板");

        List<String> phones = Arrays.asList(newPhone(), newPhone(), newPhone());
        smsService.sendSms(phones, codeParams("111111"));
        phones.forEach(p -> assertEquals(1, logs(p).size(), "批量发送每个手机号一条日志"));
    }

    /**
     * 201 phones is one more than the 200 allowed in a single call.
     */
    @Test
    void batchOverTwoHundredIsRefused() {
        List<String> phones = new ArrayList<>();
        for (int i = 0; i < 201; i++) {
            phones.add(newPhone());
        }
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> smsService.sendSms(phones, codeParams("1")));
        assertEquals("单次最多发送两百个短信，请尝试分批发送!", e.getMessage());
    }

    /**
     * Four sends to one phone choose templates four ways: platform plus template id, name code
     * alone, platform alone from MySQL, and template id alone from MySQL.
     */
    @Test
    void sendWithChosenTemplateFromYmlAndMysql() {
        String phone = newPhone();
        smsService.sendSms("tencent", List.of(phone), 1000001L, null, codeParams("222222"));
        smsService.sendSms(null, List.of(phone), null, "aliyun_verify_code", codeParams("333333"));
        // initTable is called after the switch so that MySQL holds templates for the next two
        // sends.
        smsConfig.setDefaultSmsTempConfig("mysql");
        tableInitService.initTable();
        smsService.sendSms("aliyun", List.of(phone), null, null, codeParams("444444"));
        smsService.sendSms(null, List.of(phone), 1000001L, null, codeParams("555555"));
        List<SmsLog> logs = logs(phone);
        // Both templates render the same text around the code, so sorting by content orders the
        // rows by code 222222, 333333, 444444, 555555, matching the send order.
        logs.sort((a, b) -> a.getContent().compareTo(b.getContent()));
        assertEquals(4, logs.size(), "四次发送四条日志");
        assertEquals(Arrays.asList("tencent", "aliyun", "aliyun", "tencent"),
                Arrays.asList(logs.get(0).getPlatform(), logs.get(1).getPlatform(), logs.get(2).getPlatform(), logs.get(3).getPlatform()),
                "模板 id 与名称编码应选中对应平台的模板");
        // The last row is the 555555 send, chosen by template id from MySQL.
        assertEquals("1000001", logs.get(3).getTemplateId(), "按模板 id 选中 MySQL 中的模板");
    }

    /**
     * Covers three failures: an id that matches nothing, no criteria at all while two
     * configuration templates match, and a template whose platform has no sender.
     */
    @Test
    void templateChoiceErrors() {
        List<String> phones = List.of(newPhone());
        IllegalArgumentException none = assertThrows(IllegalArgumentException.class,
                () -> smsService.sendSms("tencent", phones, 42L, null, codeParams("1")));
        assertEquals("未查询到有效的短信模板，请先配置模板后再试!", none.getMessage());
        IllegalArgumentException two = assertThrows(IllegalArgumentException.class,
                () -> smsService.sendSms(null, phones, null, null, codeParams("1")));
        assertEquals("当前存在多条重复模板，请检查配置后再试!", two.getMessage());
        SmsTemplateConfig huawei = new SmsTemplateConfig();
        huawei.setTemplateType("huawei");
        huawei.setTemplateContent("${code}");
        // The configured template list is shared and mutable, so the finally block removes the
        // extra entry to keep the other tests seeing two templates.
        smsConfig.getSmsTemplateConfigs().add(huawei);
        try {
            IllegalArgumentException platform = assertThrows(IllegalArgumentException.class,
                    () -> smsService.sendSms("huawei", phones, null, null, codeParams("1")));
            assertEquals("未找到有效的短信平台，请检查短信配置是否正确", platform.getMessage());
        } finally {
            smsConfig.getSmsTemplateConfigs().remove(huawei);
        }
    }

    /** 发送一条验证码短信，返回其中的六位验证码 */
    String sendCode(String phone) {
        // The code is read back from the logged content, the only place this test can see it; the
        // first six-digit run is taken.
        smsService.sendSmsCode(phone, "login", "tencent_verify_code");
        Matcher matcher = Pattern.compile("(\\d{6})").matcher(logs(phone).get(0).getContent());
        assertTrue(matcher.find(), "短信应含六位验证码");
        return matcher.group(1);
    }

    @Test
    void smsCodeSentAndChecked() {
        String phone = newPhone();
        String code = sendCode(phone);
        // The key is xb:sms:verify:phone_code_key:, then the phone and the type, with no
        // separator. getExpire is in seconds, so ttl in (0, 300] matches the 5-minute timeout and
        // rules out -1 and -2.
        long ttl = redisTemplate.getExpire("xb:sms:verify:phone_code_key:" + phone + "login");
        assertTrue(ttl > 0 && ttl <= 300, "验证码应在 5 分钟后过期");
        IllegalArgumentException wrong = assertThrows(IllegalArgumentException.class,
                () -> smsService.checkPhoneCode(phone, "login", "000000"));
        assertEquals("验证码错误，请检查后再输入!", wrong.getMessage());
        // The earlier wrong code did not void the stored code; the correct code then succeeds once
        // and is consumed.
        assertTrue(smsService.checkPhoneCode(phone, "login", code), "输错一次后正确的验证码仍应通过");
        IllegalArgumentException used = assertThrows(IllegalArgumentException.class,
                () -> smsService.checkPhoneCode(phone, "login", code));
        assertEquals("验证码已过期，请重新发送后再试!", used.getMessage(), "验证码只能使用一次");
        String other = newPhone();
        String otherCode = sendCode(other);
        IllegalArgumentException expired = assertThrows(IllegalArgumentException.class,
                () -> smsService.checkPhoneCode(other, "register", otherCode));
        assertEquals("验证码已过期，请重新发送后再试!", expired.getMessage(), "验证码只对发送时的类型有效");
        // After exactly checkErrorLimit wrong attempts, even the correct code is refused.
        for (int i = 0; i < smsConfig.getSmsVerifyConfig().getCheckErrorLimit(); i++) {
            assertThrows(IllegalArgumentException.class, () -> smsService.checkPhoneCode(other, "login", "000000"));
        }
        assertThrows(IllegalArgumentException.class, () -> smsService.checkPhoneCode(other, "login", otherCode),
                "输错次数达到上限后验证码应作废");
    }

    /**
     * sendLimitInDay sends succeed and the next one is refused; the random phone keeps this day's
     * Redis counter to this test alone.
     */
    @Test
    void smsCodeDailyLimit() {
        String phone = newPhone();
        for (int i = 0; i < smsConfig.getSmsVerifyConfig().getSendLimitInDay(); i++) {
            smsService.sendSmsCode(phone, "login", "tencent_verify_code");
        }
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> smsService.sendSmsCode(phone, "login", "tencent_verify_code"));
        assertEquals("短信发送条数已超过当日限制，请稍后再试!", e.getMessage());
    }

    /**
     * Sends once with a configured template and once with a hand-built Tencent request and null
     * content. In the second case the log content is composed from the sign, the template id and
     * the parameters.
     */
    @Test
    void tencentSandboxBothForms() {
        List<String> phones = List.of(newPhone(), newPhone());
        tencentSmsService.sendSms(smsConfig.getSmsTemplateConfigs().get(0), phones, codeParams("777777"));
        for (String phone : phones) {
            SmsLog log = logs(phone).get(0);
            assertEquals("sent", log.getStatus(), "沙箱发送状态为已发送");
            assertEquals("sandbox_msg", log.getErrorMessage(), "沙箱日志的信息");
            assertEquals("【小宝】您的验证码为：777777，5分钟内有效。", log.getContent(), "内容应为签名加填充后的模板");
        }
        // The template send must leave the phone set of the configured shared request untouched.
        assertNull(smsConfig.getTencent().getSendConfig().getPhoneNumberSet(), "发送不应改动配置中共用的请求");

        String phone = newPhone();
        TencentSmsConfig config = new TencentSmsConfig();
        config.setSecretId("id");
        config.setSecretKey("key");
        com.tencentcloudapi.sms.v20210111.models.SendSmsRequest req = new com.tencentcloudapi.sms.v20210111.models.SendSmsRequest();
        req.setSmsSdkAppId("1400000001");
        req.setSignName("签名");
        req.setTemplateId("9");
        req.setPhoneNumberSet(new String[]{phone});
        req.setTemplateParamSet(new String[]{"888888"});
        // The first and last arguments are null, so the log content is built from the request in
        // the form 【sign】tempId:id params:[values].
        tencentSmsService.sendSms(null, config, req, null);
        assertEquals("【签名】tempId:9 params:[888888]", logs(phone).get(0).getContent(), "无内容时由请求拼出日志内容");
    }

    /**
     * Sends once with the Aliyun template and once with a prebuilt client and request; in the
     * second case the caller's content is logged verbatim and the request's TemplateCode becomes
     * the log's templateId.
     */
    @Test
    void aliyunSandboxBothForms() {
        List<String> phones = List.of(newPhone(), newPhone());
        aliyunSmsService.sendSms(smsConfig.getSmsTemplateConfigs().get(1), phones, codeParams("999999"));
        for (String phone : phones) {
            SmsLog log = logs(phone).get(0);
            assertEquals("aliyun", log.getPlatform(), "平台为阿里云");
            assertEquals("sent", log.getStatus(), "沙箱发送状态为已发送");
            assertEquals("sandbox_msg", log.getErrorMessage(), "沙箱日志的信息");
            assertEquals("【小宝】您的验证码为：999999，5分钟内有效。", log.getContent(), "内容应为签名加填充后的模板");
        }

        String phone = newPhone();
        com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest request = new com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest();
        request.setPhoneNumbers(phone);
        request.setTemplateCode("SMS_9");
        aliyunSmsService.sendSms(new DefaultAcsClient(DefaultProfile.getProfile("cn-hangzhou", "id", "secret")), request, "自定义内容");
        SmsLog log = logs(phone).get(0);
        assertEquals("自定义内容", log.getContent(), "调用方给出的内容原样记录");
        assertEquals("SMS_9", log.getTemplateId(), "记录请求的模板");
    }

    /**
     * A storage type other than mysql, here log, writes the log as JSON to the application output;
     * the captured output shows the phone field, and the table gets no row.
     */
    @Test
    void logsGoToApplicationLogUnlessMysql(CapturedOutput output) {
        smsConfig.setLogSaveType("log");
        String phone = newPhone();
        smsService.sendSms(phone, "121212");
        assertTrue(output.getOut().contains("\"phone\":\"" + phone + "\""), "日志应以 JSON 写入应用日志");
        assertEquals(0, logs(phone).size(), "不应写入数据库");
    }

    /**
     * Tencent numbers the placeholders {1}, {2} in order of appearance, while Aliyun keeps the
     * names and drops only the $.
     */
    @Test
    void templateStrForEachPlatform() {
        String template = "验证码${code}，${minutes}分钟内有效";
        assertEquals("验证码{1}，{2}分钟内有效", TencentSmsServiceImpl.getTemplateStr(template));
        assertEquals("验证码{code}，{minutes}分钟内有效", AliyunSmsServiceImpl.getTemplateStr(template));
    }
}

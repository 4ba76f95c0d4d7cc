/*
 * SmsGateway: a plain stand-in for the Tencent Cloud and Aliyun SMS send APIs, NOT the real services.
 * Those can't be reached here, so the module's real sends (sand-box: false) come to this server on
 * 127.0.0.1 instead. It answers SendSms from each request alone: every well-formed phone is "sent", a
 * malformed one fails (Tencent: that phone's status; Aliyun: the whole request), a request without a
 * sign or template is refused. It checks no signature and delivers nothing.
 *
 * Start: java stubs/SmsGateway.java PORT   (JDK only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Merges query and form-body parameters (body values win on a repeated key), then routes on Action
 * and Version to build either a Tencent-shaped or an Aliyun-shaped JSON reply.
 */
public class SmsGateway {

    private static final Pattern PHONE = Pattern.compile("\\+?\\d{11,15}");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SmsGateway::handle);
        server.start();
        System.out.println("SmsGateway stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String requestId = UUID.randomUUID().toString();
        int status = 200;
        String answer;
        if (!"SendSms".equals(params.get("Action"))) {
            status = 400;
            answer = "{\"Code\":\"InvalidAction\",\"Message\":\"only SendSms is served\",\"RequestId\":\"" + requestId + "\"}";
        } else if ("2021-01-11".equals(params.get("Version"))) {
            answer = "{\"Response\":" + tencent(params, requestId) + "}";
        } else {
            String missing = missing(params, "PhoneNumbers", "SignName", "TemplateCode");
            if (missing != null) {
                status = 400;
                answer = aliyunAnswer("Missing" + missing, missing + " is mandatory for this action.", requestId, "");
            } else {
                String bad = Arrays.stream(params.get("PhoneNumbers").split(","))
                        .filter(phone -> !PHONE.matcher(phone).matches()).findFirst().orElse(null);
                answer = bad == null
                        ? aliyunAnswer("OK", "OK", requestId, ",\"BizId\":\"" + Math.abs(requestId.hashCode()) + "^0\"")
                        : aliyunAnswer("isv.MOBILE_NUMBER_ILLEGAL", "非法手机号: " + bad, requestId, "");
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Tencent's Response object: one SendStatus a phone, or an Error for a request it refuses. */
    private static String tencent(Map<String, String> params, String requestId) {
        List<String> phones = new ArrayList<>();
        for (int i = 0; params.containsKey("PhoneNumberSet." + i); i++) {
            phones.add(params.get("PhoneNumberSet." + i));
        }
        String missing = phones.isEmpty() ? "PhoneNumberSet" : missing(params, "SmsSdkAppId", "SignName", "TemplateId");
        if (missing != null) {
            return "{\"Error\":{\"Code\":\"MissingParameter\",\"Message\":\"The request is missing a required parameter `"
                    + missing + "`.\"},\"RequestId\":\"" + requestId + "\"}";
        }
        List<String> statuses = new ArrayList<>();
        for (String phone : phones) {
            boolean ok = PHONE.matcher(phone).matches();
            statuses.add("{\"SerialNo\":\"" + UUID.randomUUID() + "\",\"PhoneNumber\":\"" + phone + "\",\"Fee\":" + (ok ? 1 : 0)
                    + ",\"SessionContext\":\"\",\"Code\":\"" + (ok ? "Ok" : "InvalidParameterValue.IncorrectPhoneNumber")
                    + "\",\"Message\":\"" + (ok ? "send success" : "incorrect number format") + "\",\"IsoCode\":\""
                    + (ok ? "CN" : "") + "\"}");
        }
        return "{\"SendStatusSet\":[" + String.join(",", statuses) + "],\"RequestId\":\"" + requestId + "\"}";
    }

    private static String aliyunAnswer(String code, String message, String requestId, String extra) {
        return "{\"Code\":\"" + code + "\",\"Message\":\"" + message + "\",\"RequestId\":\"" + requestId + "\"" + extra + "}";
    }

    private static String missing(Map<String, String> params, String... names) {
        for (String name : names) {
            if (params.get(name) == null || params.get(name).isBlank()) {
                return name;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}

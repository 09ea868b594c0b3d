/*
 * Provides test-only endpoints that reset test data and flip runtime overrides: the license lock,
 * named feature switches and the stub async provider's fail mode. A self-check of the SigV4 signer
 * against a fixed vector is also offered. Every handler first calls guard, which refuses when a
 * prod profile is active, when no test token is configured, or when the X-Test-Token header does
 * not match it. The overrides object and the provider's fail mode are shared beyond a single
 * request, so a change made here persists until another call changes it.
 */
package com.telnelin.aicontent.controller;

import com.telnelin.aicontent.port.impl.LicenseTestOverrides;
import com.telnelin.aicontent.port.impl.StubAsyncProvider;
import com.telnelin.aicontent.service.AiContentService;
import com.telnelin.aicontent.support.Params;
import com.telnelin.aicontent.support.SigV4;
import com.telnelin.common.dto.Result;
import com.telnelin.common.support.BizException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** 测试钩子（需 X-Test-Token；生产 profile 禁用）。 */
@RestController
@RequestMapping("/api/v1/aicontent/_test")
public class TestHookController {
    private static final Logger log = LoggerFactory.getLogger(TestHookController.class);

    private final AiContentService service;
    private final LicenseTestOverrides overrides;
    private final Environment env;

    /**
     * Defaults to an empty string when the property is absent, which guard treats as unconfigured,
     * rejecting every call.
     */
    @Value("${telnelin.aicontent.test-token:}")
    private String testToken;

    public TestHookController(AiContentService service, LicenseTestOverrides overrides, Environment env) {
        this.service = service; this.overrides = overrides; this.env = env;
    }

    /**
     * Checks run in order, all with code 1401. The profile check ignores case and wins even with a
     * correct token. A blank configured token then blocks everything. Finally the header's UTF-8
     * bytes must equal the configured token's via MessageDigest.isEqual, so a null header or one
     * with extra whitespace fails.
     */
    private void guard(String token) {
        for (String p : env.getActiveProfiles()) {
            if ("prod".equalsIgnoreCase(p)) {
                throw new BizException(1401, "生产环境禁止调用测试钩子");
            }
        }
        if (testToken == null || testToken.isBlank()) {
            throw new BizException(1401, "测试令牌未配置");
        }
        if (token == null || !MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8), testToken.getBytes(StandardCharsets.UTF_8))) {
            throw new BizException(1401, "测试令牌无效");
        }
    }

    /** 重置全部测试数据与运行时旁路。 */
    @PostMapping("/reset")
    public Result<Map<String, Object>> reset(@RequestHeader(value = "X-Test-Token", required = false) String token) {
        guard(token);
        // Restores the baseline before the data reset: unlocked, the three AI feature switches on,
        // and the stub provider succeeding.
        overrides.setLocked(false);
        overrides.setFeature("AI_VIDEO_GEN", true);
        overrides.setFeature("AI_WORKFLOW", true);
        overrides.setFeature("AI_APPROVAL", true);
        // Called statically on StubAsyncProvider, not through an injected bean.
        StubAsyncProvider.setFailMode(false);
        return Result.ok(service.resetTestData());
    }

    /** 动态开关 stub provider 失败模式。 */
    @PostMapping("/provider")
    public Result<Map<String, Object>> provider(
            @RequestHeader(value = "X-Test-Token", required = false) String token,
            @RequestBody Map<String, Object> body) {
        guard(token);
        // fail defaults to false, so a body without the key turns fail mode off.
        boolean fail = Params.boolOr(body, "fail", false);
        StubAsyncProvider.setFailMode(fail);
        log.info("[aicontent-test] stub provider failMode -> {}", fail);
        return Result.ok(Map.of("failMode", fail));
    }

    /** SigV4 自校验（AWS 测试向量）。 */
    @PostMapping("/sigv4")
    public Result<Map<String, Object>> sigv4(
            @RequestHeader(value = "X-Test-Token", required = false) String token) {
        guard(token);
        // AWS Signature V4 测试向量（us-east-1/service）
        String accessKey = "AKIDEXAMPLE";
        String secretKey = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";
        // Signs an empty-payload GET for a fixed host, region, service and instant with the
        // example credentials above, so the output is deterministic and comparable with the
        // expected signature.
        SigV4.Signed signed = SigV4.sign("GET", "example.amazonaws.com", "/", null,
                null, new byte[0], accessKey, secretKey, "us-east-1", "service",
                Instant.parse("2015-08-30T12:36:00Z"), false);
        // The greedy .* consumes everything up to the last Signature=, leaving only the hex
        // signature; the comparison below ignores case.
        String actual = signed.authorization().replaceAll(".*Signature=", "");
        String expected = "5fa00fa31553b73ebf1942676e86291e8372ff2a2260956d9b8aae1d763fbf31";
        Map<String, Object> out = new LinkedHashMap<>();
        // Both expected and actual are returned alongside the flag, so a mismatch can be
        // inspected.
        out.put("ok", expected.equalsIgnoreCase(actual));
        out.put("expected", expected);
        out.put("actual", actual);
        return Result.ok(out);
    }

    /**
     * Sets one named feature override. code is required and is not checked against any list here;
     * on defaults to true, so a body holding only code enables it.
     */
    @PostMapping("/feature")
    public Result<Map<String, Object>> feature(
            @RequestHeader(value = "X-Test-Token", required = false) String token,
            @RequestBody Map<String, Object> body) {
        guard(token);
        String code = Params.required(body, "code");
        boolean on = Params.boolOr(body, "on", true);
        overrides.setFeature(code, on);
        log.info("[aicontent-test] feature {} -> {}", code, on);
        return Result.ok(Map.of("code", code, "on", on));
    }

    /**
     * Toggles the license lock override; on defaults to true, so an empty object locks, and reset
     * unlocks again.
     */
    @PostMapping("/lock")
    public Result<Map<String, Object>> lock(
            @RequestHeader(value = "X-Test-Token", required = false) String token,
            @RequestBody Map<String, Object> body) {
        guard(token);
        boolean on = Params.boolOr(body, "on", true);
        overrides.setLocked(on);
        log.info("[aicontent-test] lock -> {}", on);
        return Result.ok(Map.of("on", on));
    }
}

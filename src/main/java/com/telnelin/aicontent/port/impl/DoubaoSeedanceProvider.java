/*
 * Submits video generation tasks to a remote task API and polls them until they reach a final
 * status. submit builds a JSON body from the request, falling back first to ctx.params and then to
 * configured defaults. It posts the body and returns either the task id or, when the create reply
 * already says succeeded, a finished result. poll fetches the task by that id and maps succeeded,
 * failed or cancelled, and anything else onto PollResult states. Both go through shared HTTP
 * helpers, which turn any non-2xx reply or transport error into a BizException, and shared parse
 * helpers that read id, status, content.video_url, usage.total_tokens and error.message.
 */
package com.telnelin.aicontent.port.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnelin.aicontent.port.ProviderPort;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.common.support.BizException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 视频生成·豆包即梦（Seedance，火山方舟）直连实现。注册码 DOUBAO_SEEDANCE。
 *
 *   创建任务  POST {baseUrl}/contents/generations/tasks        body {model,duration,ratio,...,content:[...]}
 *   返回 {id}；终态以 GET 返回 status 判定：succeeded(content.video_url) / failed(error) / queued|running（继续等）。
 *
 * 调用方可在 params 里传 model/duration/resolution/ratio 等；缺省回落本类默认值（读自配置）。
 */
@Component
public class DoubaoSeedanceProvider implements ProviderPort {

    private static final Logger log = LoggerFactory.getLogger(DoubaoSeedanceProvider.class);

    public static final String CODE = "DOUBAO_SEEDANCE";

    /**
     * One static mapper builds request bodies and parses replies, so the static helpers below can
     * use it too.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Used only when ctx.params has no non-blank "model"; the text after the colon applies when
     * the property is not set.
     */
    @Value("${telnelin.aicontent.doubao.default-model:doubao-seedance-1-0-pro-250528}")
    private String defaultModel;

    @Value("${telnelin.aicontent.doubao.default-resolution:720p}")
    private String defaultResolution;

    /**
     * Last fallback for duration: a non-null req.durationSec wins, then a "duration" entry in
     * params, then this value.
     */
    @Value("${telnelin.aicontent.doubao.default-duration:5}")
    private int defaultDuration;

    /**
     * Built once per bean and reused by every call; the 10 s limit covers only connecting, while
     * post and get give each request its own 30 s timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    @Override
    public String code() {
        return CODE;
    }

    @Override
    public SubmitResult submit(ProviderContext ctx, GenerateRequest req) {
        // Checked before any HTTP call, so a missing key fails with PROVIDER_NOT_CONFIGURED
        // instead of as a GENERATE_FAILED HTTP error.
        requireKey(ctx);
        String base = baseUrl(ctx);
        // The model comes only from params or the configured default; the GenerateRequest carries
        // none.
        String model = str(ctx, "model", defaultModel);

        ObjectNode body = JSON.createObjectNode();
        body.put("model", model);
        // Example: durationSec null with params duration "8" gives 8; with "abc" or no entry it
        // gives defaultDuration.
        body.put("duration", req.durationSec() == null ? intParam(ctx, "duration", defaultDuration) : req.durationSec());
        // Resolution and ratio follow the same order: a non-blank request value, then a non-blank
        // param, then the configured default or "16:9".
        body.put("resolution", blank(req.resolution()) ? str(ctx, "resolution", defaultResolution) : req.resolution());
        body.put("ratio", blank(req.ratio()) ? str(ctx, "ratio", "16:9") : req.ratio());
        // watermark is always sent, false unless params say otherwise; generate_audio is added
        // only when params contain that key, even if its value is null.
        body.put("watermark", boolParam(ctx, "watermark", false));
        if (ctx.params() != null && ctx.params().containsKey("generate_audio")) {
            body.put("generate_audio", boolParam(ctx, "generate_audio", false));
        }
        // content：文本 prompt + 可选参考图。
        ArrayNode content = body.putArray("content");
        // The text part comes first and the image part second; either may be absent, but not both.
        if (!blank(req.prompt())) {
            ObjectNode t = content.addObject();
            t.put("type", "text");
            t.put("text", req.prompt());
        }
        if (!blank(req.imageUrl())) {
            ObjectNode i = content.addObject();
            i.put("type", "image_url");
            i.putObject("image_url").put("url", req.imageUrl());
        }
        // Reached when prompt and imageUrl are both blank, so the call fails before any request is
        // sent.
        if (content.isEmpty()) {
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "生成参数为空：至少需要 prompt 或参考图");
        }

        // baseUrl strips one trailing slash, so the path joins with a single slash.
        String raw = post(base + "/contents/generations/tasks", ctx.apiKey(), body.toString());
        JsonNode node = parse(raw, "创建视频生成任务");
        // asText(null) yields null when id is absent, so a missing or blank id rejects the reply,
        // quoting up to 300 characters of it.
        String id = node.path("id").asText(null);
        if (id == null || id.isBlank()) {
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "供应商未返回任务号：" + truncate(raw));
        }
        // A missing status counts as queued, so the task is handed over to polling.
        String status = node.path("status").asText("queued");
        if ("succeeded".equalsIgnoreCase(status)) {
            // create 即返回成功（带结果直出）时直接收尾。
            return new SubmitResult(id, true, videoUrl(node), tokens(node), raw);
        }
        if ("failed".equalsIgnoreCase(status)) {
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "供应商受理即失败：" + errorOf(node, raw));
        }
        // Not finished yet: no URL and 0 tokens; poll later takes this id as providerTaskId.
        return new SubmitResult(id, false, null, 0L, raw);
    }

    @Override
    public PollResult poll(ProviderContext ctx, String providerTaskId) {
        requireKey(ctx);
        String base = baseUrl(ctx);
        // providerTaskId is appended as given, with no encoding.
        String raw = get(base + "/contents/generations/tasks/" + providerTaskId, ctx.apiKey());
        JsonNode node = parse(raw, "查询视频生成任务");
        // Lowercased so SUCCEEDED or Succeeded also match; a missing status becomes "" and falls
        // to the running branch.
        String status = node.path("status").asText("").toLowerCase();
        switch (status) {
            case "succeeded" -> {
                return PollResult.succeeded(videoUrl(node), tokens(node), raw);
            }
            // Both spellings of cancelled count as failures; the reason is error.message or else
            // the truncated raw body.
            case "failed", "canceled", "cancelled" -> {
                return PollResult.failed(errorOf(node, raw), raw);
            }
            default -> { // queued / running / 其它未知态：继续等，不判失败
                return PollResult.running(raw);
            }
        }
    }

    // -------------------------------------------------------------- HTTP

    private String post(String url, String apiKey, String body) {
        // Bearer auth uses the key from ctx; each request may take at most 30 s.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return send(req, url);
    }

    private String get(String url, String apiKey) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + apiKey)
                .GET().build();
        return send(req, url);
    }

    private String send(HttpRequest req, String url) {
        try {
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Integer division accepts only 200–299: 204/100 is 2 and passes, 404/100 is 4 and
            // throws with up to 300 characters of the body.
            if (resp.statusCode() / 100 != 2) {
                throw new BizException(AiErrorCodes.GENERATE_FAILED,
                        "供应商返回 HTTP " + resp.statusCode() + "：" + truncate(resp.body()));
            }
            return resp.body();
        } catch (BizException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing, so code up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "调用供应商被中断");
        } catch (Exception e) {
            // Full detail goes only to the log with the url; the thrown message carries just the
            // exception class name.
            log.warn("[aicontent] 调用供应商失败 url={} err={}", url, e.toString());
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "调用供应商失败：" + e.getClass().getSimpleName());
        }
    }

    // -------------------------------------------------------------- 解析

    private static JsonNode parse(String raw, String what) {
        try {
            // A null body is parsed as an empty object, so later field reads see missing values
            // instead of failing here.
            return JSON.readTree(raw == null ? "{}" : raw);
        } catch (Exception e) {
            throw new BizException(AiErrorCodes.GENERATE_FAILED, what + "返回非 JSON：" + truncate(raw));
        }
    }

    private static String videoUrl(JsonNode node) {
        String url = node.path("content").path("video_url").asText(null);
        if (url == null || url.isBlank()) {
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "供应商成功但未返回视频地址");
        }
        return url;
    }

    private static long tokens(JsonNode node) {
        // A missing usage block gives 0 rather than an error.
        return node.path("usage").path("total_tokens").asLong(0L);
    }

    private static String errorOf(JsonNode node, String raw) {
        String msg = node.path("error").path("message").asText(null);
        // Prefers error.message; when it is blank or absent, up to 300 characters of the raw body
        // are used instead.
        return (msg == null || msg.isBlank()) ? truncate(raw) : msg;
    }

    // -------------------------------------------------------------- 上下文取值

    private static void requireKey(ProviderContext ctx) {
        if (ctx.apiKey() == null || ctx.apiKey().isBlank()) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "豆包即梦还没填写接口密钥");
        }
    }

    private static String baseUrl(ProviderContext ctx) {
        String b = ctx.baseUrl();
        if (b == null || b.isBlank()) {
            // The built-in endpoint is used when ctx has no base URL configured.
            b = "https://ark.cn-beijing.volces.com/api/v3";
        }
        // Only one trailing slash is removed, so "x/" and "x" give the same paths, while "x//"
        // keeps one slash.
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    private static String str(ProviderContext ctx, String key, String dft) {
        // Any non-null value is turned into text with String.valueOf, so numbers work too; null or
        // blank text gives dft.
        Object v = ctx.params() == null ? null : ctx.params().get(key);
        String s = v == null ? null : String.valueOf(v);
        return blank(s) ? dft : s;
    }

    private static int intParam(ProviderContext ctx, String key, int dft) {
        Object v = ctx.params() == null ? null : ctx.params().get(key);
        // Numbers are truncated by intValue, so 7.9 gives 7; strings are parsed, and blank or
        // unparsable ones give dft.
        if (v instanceof Number n) return n.intValue();
        try {
            return blank(v == null ? null : String.valueOf(v)) ? dft : Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return dft;
        }
    }

    private static boolean boolParam(ProviderContext ctx, String key, boolean dft) {
        Object v = ctx.params() == null ? null : ctx.params().get(key);
        if (v instanceof Boolean b) return b;
        // Other values are parsed as text: only "true" in any case gives true, so "yes" or 1 gives
        // false, not dft.
        return v == null ? dft : Boolean.parseBoolean(String.valueOf(v));
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String truncate(String s) {
        if (s == null) return "";
        // Error text is capped at 300 characters plus "...", so a 500-character body becomes 303
        // characters.
        return s.length() <= 300 ? s : s.substring(0, 300) + "...";
    }
}

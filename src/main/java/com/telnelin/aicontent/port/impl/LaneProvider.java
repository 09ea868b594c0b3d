/*
 * Generic channel that posts a generation request to a user-configured HTTP endpoint and polls
 * {baseUrl}/{taskId} for the outcome. The reply shape is not fixed, so submit and poll look
 * results up under several candidate keys, at the top level or under a data object, through text.
 * submit returns either a finished result, when an output URL is present, or a task id to poll.
 * poll maps a few status spellings onto PollResult states and reports HTTP or parse failures as
 * FAILED results instead of throwing.
 */
package com.telnelin.aicontent.port.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnelin.aicontent.port.ProviderPort;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.common.support.BizException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.springframework.stereotype.Component;

/**
 * 预留通道实现 —— 用户自托管 HTTP 接口的通用通道。注册码 LANE。
 *
 * 接口地址取自 ctx.baseUrl：submit 向该地址 POST 提交，poll 向 {baseUrl}/{taskId} GET 轮询。
 * 返回结构未知，做宽松解析（outputUrl/url/videoUrl，顶层或 data 下都兼容）。
 */
@Component
public class LaneProvider implements ProviderPort {

    public static final String CODE = "LANE";

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Reused by every call; no redirect policy is set, so the client's default of not following
     * redirects applies.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    @Override
    public String code() {
        return CODE;
    }

    @Override
    public SubmitResult submit(ProviderContext ctx, GenerateRequest req) {
        String base = trim(ctx.baseUrl());
        if (base.isBlank()) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "请在电脑管理端填写这一路的接口地址");
        }
        ObjectNode body = JSON.createObjectNode();
        // A null prompt is sent as an empty string; imageUrl is left out when blank.
        body.put("prompt", req.prompt() == null ? "" : req.prompt());
        if (req.imageUrl() != null && !req.imageUrl().isBlank()) {
            body.put("imageUrl", req.imageUrl());
        }
        // The channel code from ctx is sent along, or an empty string when it is null.
        body.put("providerCode", ctx.providerCode() == null ? "" : ctx.providerCode());
        try {
            // The base URL itself is the submit endpoint; no path is appended.
            HttpRequest request = HttpRequest.newBuilder(URI.create(base))
                    .timeout(Duration.ofSeconds(60))
                    .header("Authorization", "Bearer " + ctx.apiKey())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> resp = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status below 400, 3xx included, is accepted and its body parsed.
            if (resp.statusCode() >= 400) {
                throw new BizException(AiErrorCodes.GENERATE_FAILED, "接口返回 " + resp.statusCode());
            }
            return parseSubmit(resp.body());
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            // Transport, URI and JSON errors all collapse into one message with no detail.
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "调用接口失败");
        }
    }

    @Override
    public PollResult poll(ProviderContext ctx, String providerTaskId) {
        String base = trim(ctx.baseUrl());
        // A slash is added only when missing: base ".../tasks" and id 42 give ".../tasks/42".
        String url = base.endsWith("/") ? base + providerTaskId : base + "/" + providerTaskId;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + ctx.apiKey())
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 400) {
                // Unlike submit, HTTP errors here come back as FAILED results carrying the body
                // rather than being thrown.
                return new PollResult(PollResult.State.FAILED, null, 0L, "接口返回 " + resp.statusCode(), resp.body());
            }
            JsonNode n = JSON.readTree(resp.body());
            String status = text(n, "status", "state");
            // Takes the first non-blank of outputUrl, url and videoUrl at the top level; data is
            // checked only when all three are blank there.
            String output = text(n, "outputUrl", "url", "videoUrl");
            if (output.isBlank() && n.path("data").isObject()) {
                output = text(n.path("data"), "outputUrl", "url", "videoUrl");
            }
            // succeeded or done in any case count as success; output is passed on as found,
            // possibly empty.
            if ("succeeded".equalsIgnoreCase(status) || "done".equalsIgnoreCase(status) || "SUCCEEDED".equals(status)) {
                return new PollResult(PollResult.State.SUCCEEDED, output, 0L, null, resp.body());
            }
            if ("failed".equalsIgnoreCase(status) || "FAILED".equals(status)) {
                // The reason is message, then error, or an empty string when neither is set.
                return new PollResult(PollResult.State.FAILED, null, 0L, text(n, "message", "error"), resp.body());
            }
            // Any other status, or none at all, means the task is still running.
            return new PollResult(PollResult.State.RUNNING, null, 0L, null, resp.body());
        } catch (Exception e) {
            // Network, URI and JSON errors all become FAILED with no raw body.
            return new PollResult(PollResult.State.FAILED, null, 0L, "查询接口失败", null);
        }
    }

    private SubmitResult parseSubmit(String raw) throws Exception {
        JsonNode n = JSON.readTree(raw == null || raw.isBlank() ? "{}" : raw);
        // Unlike poll, only one level is searched: data when it is an object, otherwise the top
        // level.
        JsonNode data = n.path("data").isObject() ? n.path("data") : n;
        String output = text(data, "outputUrl", "url", "videoUrl");
        String id = text(data, "taskId", "id");
        // An output URL means the job finished at once; without an id the task id becomes "sync".
        if (!output.isBlank()) {
            return new SubmitResult(id.isBlank() ? "sync" : id, true, output, 0L, raw);
        }
        if (!id.isBlank()) {
            return new SubmitResult(id, false, null, 0L, raw);
        }
        throw new BizException(AiErrorCodes.GENERATE_FAILED, "接口没有返回结果编号");
    }

    private static String text(JsonNode n, String... keys) {
        for (String key : keys) {
            // A numeric value such as id 42 is read as "42"; missing keys and object values yield
            // "", so the next key is tried.
            String v = n.path(key).asText("");
            if (!v.isBlank()) return v;
        }
        return "";
    }

    private static String trim(String v) {
        return v == null ? "" : v.trim();
    }
}

/*
 * Sends a list of chat turns to a chat-completions endpoint over HTTP and returns the reply text.
 * complete builds the JSON body, posts it with the API key as a bearer token, checks the HTTP
 * status, then reads the first choice's message content. Failures while sending or parsing end in
 * a BizException with GENERATE_FAILED, so callers handle one exception type.
 */
package com.telnelin.aicontent.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnelin.common.support.BizException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OpenAI 兼容对话接口：POST {baseUrl}/chat/completions，取第一条 choice 的 message.content。
 * baseUrl 留空走 DeepSeek 官方接口；调用失败一律 BizException(AiErrorCodes.GENERATE_FAILED)。
 */
@Component
public class OpenAiChat {

    private static final Logger log = LoggerFactory.getLogger(OpenAiChat.class);

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String DEFAULT_BASE_URL = "https://api.deepseek.com";

    /** 一条对话：role 为 system / user / assistant。 */
    public record Turn(String role, String content) {}

    /**
     * One client is shared by every call of this component. Its 10-second limit covers connecting
     * only; the 120-second request timeout below covers waiting for the whole response.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public String complete(String baseUrl, String apiKey, String model, List<Turn> turns) {
        String base = baseUrl == null || baseUrl.isBlank() ? DEFAULT_BASE_URL : baseUrl.trim();
        // Drops one trailing slash so the join below yields a single slash; for example, an
        // address ending in /v1/ becomes .../v1/chat/completions.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        ObjectNode body = JSON.createObjectNode();
        body.put("model", model);
        ArrayNode messages = body.putArray("messages");
        for (Turn t : turns) messages.addObject().put("role", t.role()).put("content", t.content());
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/chat/completions"))
                    .timeout(Duration.ofSeconds(120))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                throw new BizException(AiErrorCodes.GENERATE_FAILED, "对话接口返回 HTTP " + resp.statusCode());
            }
            // path never returns null. Missing choices, an empty array or absent content all land
            // on a missing node, which then fails the isTextual check below.
            JsonNode content = JSON.readTree(resp.body()).path("choices").path(0).path("message").path("content");
            if (!content.isTextual()) throw new BizException(AiErrorCodes.GENERATE_FAILED, "对话接口没有返回内容");
            return content.asText();
        } catch (BizException e) {
            // Rethrown unchanged so the status and no-content errors above keep their own messages
            // instead of being rewrapped by the generic catch.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the exception, so code further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "调用对话接口被中断");
        } catch (Exception e) {
            // Logs the base address and the exception text but never the API key. The message
            // returned to the caller carries only the exception's class name.
            log.warn("[aicontent] 调用对话接口失败 base={} err={}", base, e.toString());
            throw new BizException(AiErrorCodes.GENERATE_FAILED, "调用对话接口失败：" + e.getClass().getSimpleName());
        }
    }
}

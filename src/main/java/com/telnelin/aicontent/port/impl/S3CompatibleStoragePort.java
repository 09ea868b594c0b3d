/*
 * Uploads media to an S3-compatible bucket with path-style addressing, "/bucket/key" under the
 * endpoint, signed with AWS SigV4. `put` first checks the connection fields with `require` and
 * downloads the source with `fetch`. It then derives the signing host and encoded path, signs a
 * PUT over the body and content type, sends it, and builds the public URL from the custom domain
 * or the endpoint. `presignPut` makes no network call; it only asks SigV4 for a presigned URL.
 * Failures surface as BizException with the STORAGE_NOT_CONFIGURED code.
 */
package com.telnelin.aicontent.port.impl;

import com.telnelin.aicontent.port.StoragePort;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.aicontent.support.SigV4;
import com.telnelin.common.support.BizException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * S3 兼容对象存储适配器。
 * <p>连接配置取自 {@link StorageContext}，走 <b>AWS SigV4 签名</b>：通过 {@link SigV4} 签名 + JDK
 * {@link HttpClient} 上传。凭证不写入日志。</p>
 */
@Component
public class S3CompatibleStoragePort implements StoragePort {

    private static final Logger log = LoggerFactory.getLogger(S3CompatibleStoragePort.class);

    public static final String KIND = "S3";
    /**
     * Service name placed in the SigV4 credential scope for both signed uploads and presigned
     * URLs.
     */
    private static final String SERVICE = "s3";

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public String kind() {
        return KIND;
    }

    private static void require(StorageContext ctx) {
        // Endpoint, bucket and both keys are mandatory; domain and region are optional and handled
        // later.
        if (ctx == null || blank(ctx.endpoint()) || blank(ctx.bucket()) || blank(ctx.accessKey()) || blank(ctx.secretKey())) {
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "存储未配置完整（endpoint/bucket/AK/SK）");
        }
    }

    @Override
    public StoredObject put(StorageContext ctx, String sourceUrl, String objectKey) {
        require(ctx);
        // The body is read fully first because sign receives it, and the x-amz-content-sha256
        // header sent below comes from that signing.
        byte[] body = fetch(sourceUrl);
        String endpoint = trimSlash(ctx.endpoint());
        URI uri = URI.create(endpoint);
        String host = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        // The same encoded path is both signed and appended to the endpoint below, so the request
        // line matches what was signed.
        String canonicalUri = SigV4.encodePath("/" + ctx.bucket() + "/" + objectKey);

        String contentType = guessContentType(objectKey);
        // The lowercase name goes into the signed header map, and the request sends the same value
        // as Content-Type, so the signature covers it.
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", contentType);
        // The amzDate returned for this timestamp must go out as x-amz-date, or the signature will
        // not match the request.
        SigV4.Signed signed = SigV4.sign("PUT", host, canonicalUri, null, headers, body,
                ctx.accessKey(), ctx.secretKey(), region(ctx), SERVICE, Instant.now(), true);

        HttpRequest req = HttpRequest.newBuilder(URI.create(endpoint + canonicalUri))
                .timeout(Duration.ofMinutes(5))
                .header("Authorization", signed.authorization())
                .header("x-amz-date", signed.amzDate())
                .header("x-amz-content-sha256", signed.contentSha256())
                .header("Content-Type", contentType)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        try {
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                // Non-2xx replies report the status plus at most 300 characters of the response
                // body.
                throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "对象存储返回 HTTP " + resp.statusCode() + "：" + truncate(resp.body()));
            }
        } catch (BizException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to BizException so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "对象存储上传被中断");
        } catch (Exception e) {
            // Only the key and exception text are logged; the access and secret keys are not.
            log.warn("[aicontent] 对象存储上传失败 key={} err={}", objectKey, e.toString());
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "对象存储上传失败：" + e.getClass().getSimpleName());
        }

        String url = blank(ctx.domain()) ? endpoint + canonicalUri
                : trimSlash(ctx.domain()) + "/" + objectKey;
        log.info("[aicontent] 对象存储转存完成 key={} bytes={} url={}", objectKey, body.length, url);
        return new StoredObject(objectKey, url, body.length);
    }

    @Override
    public Presign presignPut(StorageContext ctx, String objectKey, String contentType, int expireSeconds) {
        require(ctx);
        String endpoint = trimSlash(ctx.endpoint());
        URI uri = URI.create(endpoint);
        String host = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        String canonicalUri = SigV4.encodePath("/" + ctx.bucket() + "/" + objectKey);
        // Zero or negative expiry falls back to 1800 seconds, and that value is also reported in
        // the Presign.
        int expire = expireSeconds <= 0 ? 1800 : expireSeconds;
        String url = SigV4.presignPut(endpoint, host, canonicalUri, objectKey, ctx.accessKey(),
                ctx.secretKey(), region(ctx), SERVICE, expire, Instant.now());
        Map<String, String> headers = new HashMap<>();
        // The content type is only returned to the caller; it is not among the arguments given to
        // SigV4.presignPut.
        headers.put("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        return new Presign(objectKey, url, headers, expire);
    }

    private static String region(StorageContext ctx) {
        // A blank region signs with us-east-1.
        return blank(ctx.region()) ? "us-east-1" : ctx.region();
    }

    private byte[] fetch(String sourceUrl) {
        if (sourceUrl == null || sourceUrl.isBlank()) {
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "源地址为空");
        }
        // Same placeholder rule as the local port: "stub..." sources skip the download.
        if (sourceUrl.startsWith("stub")) {
            return ("5188 stub object for " + sourceUrl).getBytes(StandardCharsets.UTF_8);
        }
        try {
            // Non-http(s) URIs are rejected by HttpRequest.newBuilder and end up in the generic
            // catch below.
            HttpRequest req = HttpRequest.newBuilder(URI.create(sourceUrl))
                    .timeout(Duration.ofMinutes(5)).GET().build();
            HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() / 100 != 2) {
                throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "源文件下载失败 HTTP " + resp.statusCode());
            }
            return resp.body();
        } catch (BizException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "源文件下载被中断");
        } catch (Exception e) {
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "源文件下载失败：" + e.getClass().getSimpleName());
        }
    }

    private static String guessContentType(String key) {
        // Case-insensitive: "CLIP.MP4" maps to video/mp4, and "photo.JPEG" maps to image/jpeg.
        String k = key.toLowerCase();
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static String truncate(String s) {
        if (s == null) return "";
        // Keeps error messages bounded: a 1000-character body becomes its first 300 characters
        // followed by "...".
        return s.length() <= 300 ? s : s.substring(0, 300) + "...";
    }
}

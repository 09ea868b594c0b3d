/*
 * Copies generated media onto the backend's local disk and returns a URL that serves it through
 * the client asset endpoint. `put` picks the directory and base URL from the context when set, or
 * from the configured properties otherwise. It checks the key with `safeResolve`, downloads the
 * source with `fetch`, writes the bytes and builds the URL. `presignPut` hands out that same asset
 * URL for a direct upload, which `save` later writes. `resolveReadable` serves reads, and both
 * `save` and `resolveReadable` use only the configured directory. `put`, `save` and
 * `resolveReadable` all pass keys through `safeResolve`, which rejects keys that resolve outside
 * the base directory.
 */
package com.telnelin.aicontent.port.impl;

import com.telnelin.aicontent.port.StoragePort;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.common.support.BizException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * LOCAL 适配器：把素材落到后端本机磁盘，再给一条经 {@code /asset?key=} 访问的 URL。
 * 源地址以 stub 开头时写入一个说明型占位文件；非 http(s) 源地址会被拒绝。
 */
@Component
public class LocalStoragePort implements StoragePort {

    private static final Logger log = LoggerFactory.getLogger(LocalStoragePort.class);

    public static final String KIND = "LOCAL";

    /**
     * Fallback directory when the context gives none; a relative value is made absolute against
     * the process working directory in safeResolve.
     */
    @Value("${telnelin.aicontent.local-dir:./data/aicontent}")
    private String localDir;

    /**
     * Fallback prefix for asset URLs when the context gives none; one trailing slash is removed
     * before use.
     */
    @Value("${telnelin.aicontent.local-base-url:http://127.0.0.1:8088}")
    private String localBaseUrl;

    /**
     * One client serves every download here with a 10-second connect timeout; the 5-minute
     * per-request timeout is set in fetch.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public StoredObject put(StorageContext ctx, String sourceUrl, String objectKey) {
        // Each field falls back on its own, so a context with only localDir set still uses the
        // configured base URL.
        String dir = ctx != null && ctx.localDir() != null ? ctx.localDir() : localDir;
        String base = ctx != null && ctx.localBaseUrl() != null ? ctx.localBaseUrl() : localBaseUrl;
        try {
            // The key is validated before any download, so a bad key fails without network
            // traffic.
            Path target = safeResolve(dir, objectKey);
            // Nested keys get their folders created, e.g. key "a/b/c.mp4" creates a/b under the
            // base directory.
            Files.createDirectories(target.getParent());
            byte[] bytes = fetch(sourceUrl);
            // Default write options create or truncate, so an existing file under the same key is
            // replaced.
            Files.write(target, bytes);
            String url = trimSlash(base) + "/api/v1/client/aicontent/asset?key="
                    + URLEncoder.encode(objectKey, StandardCharsets.UTF_8);
            log.info("[aicontent] 本地转存完成 key={} bytes={}", objectKey, bytes.length);
            return new StoredObject(objectKey, url, bytes.length);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "本地转存失败：" + e.getClass().getSimpleName());
        }
    }

    @Override
    public Presign presignPut(StorageContext ctx, String objectKey, String contentType, int expireSeconds) {
        String base = ctx != null && ctx.localBaseUrl() != null ? ctx.localBaseUrl() : localBaseUrl;
        String url = trimSlash(base) + "/api/v1/client/aicontent/asset?key="
                + URLEncoder.encode(objectKey, StandardCharsets.UTF_8);
        // No signing happens here; the only header is Content-Type, defaulting to
        // application/octet-stream, and expireSeconds is passed through unchanged.
        return new Presign(objectKey, url, Map.of("Content-Type", contentType == null ? "application/octet-stream" : contentType),
                expireSeconds);
    }

    /** 解析本地可读的素材文件，带越界校验 */
    public Path resolveReadable(String key) {
        Path p = safeResolve(localDir, key);
        // Fails both when nothing exists at the key and when the key names a directory.
        if (!Files.isRegularFile(p)) {
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "文件不存在：" + key);
        }
        return p;
    }

    /** 接收端侧直传（presignPut 给出的地址）：按 key 落盘，与读取同一越界校验 */
    public void save(String key, byte[] bytes) throws IOException {
        Path p = safeResolve(localDir, key);
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
    }

    private static Path safeResolve(String dir, String key) {
        // Any key containing "..", even inside a name like "a..b.mp4", is rejected before path
        // resolution.
        if (key == null || key.isBlank() || key.contains("..")) {
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "非法对象键");
        }
        Path base = Path.of(dir).toAbsolutePath().normalize();
        // An absolute key such as "/etc/x" replaces the base on resolve, so the startsWith check
        // below rejects it along with any other path that normalizes outside the base.
        Path target = base.resolve(key).normalize();
        if (!target.startsWith(base)) {
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "非法对象键");
        }
        return target;
    }

    /** 下载源：stub 源生成说明占位内容；http(s) 地址真实下回；其他地址拒绝 */
    private byte[] fetch(String sourceUrl) throws Exception {
        if (sourceUrl == null || sourceUrl.isBlank()) {
            throw new IllegalArgumentException("sourceUrl empty");
        }
        if (sourceUrl.startsWith("stub")) {
            return ("5188 stub object for " + sourceUrl).getBytes(StandardCharsets.UTF_8);
        }
        // Schemes such as file: or ftp: are refused here before any request is built.
        if (!sourceUrl.startsWith("http://") && !sourceUrl.startsWith("https://")) {
            throw new IllegalArgumentException("不支持的源地址：" + sourceUrl);
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(sourceUrl))
                .timeout(Duration.ofMinutes(5)).GET().build();
        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps 200–299; a 301 fails because the default client does not follow
        // redirects.
        if (resp.statusCode() / 100 != 2) {
            throw new IllegalStateException("源文件下载失败 HTTP " + resp.statusCode());
        }
        return resp.body();
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}

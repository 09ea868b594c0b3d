/*
 * Abstracts where uploaded objects are stored. Each implementation reports its kind, and callers
 * pass a StorageContext with endpoint, bucket, credentials or local directory settings on every
 * call; put stores an object under a key and presignPut returns a URL for direct client upload.
 */
package com.telnelin.aicontent.port;

import java.util.Map;

/**
 * 上传存储端口。
 */
public interface StoragePort {

    /** 存储方式标识 */
    String kind();

    /**
     * 写入对象，返回存储对象信息。
     */
    StoredObject put(StorageContext ctx, String objectKey, String contentType);

    /**
     * 准备好预签名上传 URL（前端直传用，省带宽）。
     */
    Presign presignPut(StorageContext ctx, String objectKey, String contentType, int expireSeconds);

    /* ===== Records ===== */

    record StoredObject(String objectKey, String url, long bytes) {}

    /**
     * Result of presignPut: the key, the URL the client uploads to, a header map for that request
     * and the lifetime in seconds.
     */
    record Presign(String objectKey, String uploadUrl, Map<String, String> headers, int expireSeconds) {}

    /**
     * 运行时存储配置。
     */
    record StorageContext(
        String kind,
        String endpoint,
        String region,
        String bucket,
        String domain,
        String accessKey,
        String secretKey,
        String localDir,
        String localBaseUrl
    ) {}
}

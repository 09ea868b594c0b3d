/*
 * Builds Signature Version 4 values for S3-compatible requests. sign and presignPut both rely on
 * the private signature helper, which hashes a canonical request, derives a signing key from the
 * secret through date, region and service, and signs the scope string. They differ in where the
 * result goes (an Authorization header or query parameters) and in which payload hash is signed.
 */
package com.telnelin.aicontent.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4（S3 兼容存储用）：请求头签名 {@link #sign}、查询串预签名 {@link #presignPut}。
 * 路径按 S3 规则只编码一次（{@link #encodePath}），调用方签名与发请求用同一个编码后的路径。
 */
public final class SigV4 {
    private SigV4() {}

    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    /**
     * Formats the instant in UTC. Its first eight characters (yyyyMMdd) also serve as the date in
     * the credential scope and in the key derivation.
     */
    private static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** 签名结果：Authorization 头、x-amz-date 头、请求体 SHA-256（十六进制）。 */
    public record Signed(String authorization, String amzDate, String contentSha256) {}

    /**
     * 头签名。签名头为 host、x-amz-date、headers 中各项，signContentSha256=true 时再加 x-amz-content-sha256。
     *
     * @param query   查询参数（未编码），可为 null
     * @param headers 需一并签名的请求头，可为 null
     */
    public static Signed sign(String method, String host, String canonicalUri, Map<String, String> query,
                              Map<String, String> headers, byte[] body, String accessKey, String secretKey,
                              String region, String service, Instant now, boolean signContentSha256) {
        String amzDate = AMZ_DATE.format(now);
        // A null body is hashed as an empty byte array, the same as sending no body at all.
        String payloadHash = hex(sha256(body == null ? new byte[0] : body));
        Map<String, String> signedHeaders = new TreeMap<>();
        // Header names are lowercased and values trimmed before signing. The TreeMap keeps names
        // sorted, as the canonical form requires, and host and x-amz-date are put afterwards so
        // they override any copy from the caller.
        if (headers != null) headers.forEach((k, v) -> signedHeaders.put(k.toLowerCase(), v.trim()));
        signedHeaders.put("host", host);
        signedHeaders.put("x-amz-date", amzDate);
        if (signContentSha256) signedHeaders.put("x-amz-content-sha256", payloadHash);
        // This semicolon-joined list must equal the one rebuilt inside signature; both come from
        // the same sorted keys.
        String names = String.join(";", signedHeaders.keySet());
        String scope = scope(amzDate, region, service);
        String signature = signature(method, canonicalUri, canonicalQuery(query), signedHeaders, payloadHash,
                amzDate, scope, secretKey, region, service);
        String authorization = ALGORITHM + " Credential=" + accessKey + "/" + scope
                + ", SignedHeaders=" + names + ", Signature=" + signature;
        return new Signed(authorization, amzDate, payloadHash);
    }

    /** 预签名 PUT 地址：只签 host 头，请求体不签（UNSIGNED-PAYLOAD），expireSeconds 内有效。 */
    public static String presignPut(String endpoint, String host, String canonicalUri, String objectKey,
                                    String accessKey, String secretKey, String region, String service,
                                    int expireSeconds, Instant now) {
        String amzDate = AMZ_DATE.format(now);
        String scope = scope(amzDate, region, service);
        Map<String, String> query = new TreeMap<>();
        query.put("X-Amz-Algorithm", ALGORITHM);
        // The credential contains slashes. canonicalQuery encodes them as %2F, and the returned
        // URL uses that same encoded text, so what is sent matches what was signed.
        query.put("X-Amz-Credential", accessKey + "/" + scope);
        query.put("X-Amz-Date", amzDate);
        query.put("X-Amz-Expires", String.valueOf(expireSeconds));
        query.put("X-Amz-SignedHeaders", "host");
        String canonicalQuery = canonicalQuery(query);
        // Only host is signed and the payload is declared unsigned, so an upload through this URL
        // may carry any body until it expires.
        String signature = signature("PUT", canonicalUri, canonicalQuery, Map.of("host", host), "UNSIGNED-PAYLOAD",
                amzDate, scope, secretKey, region, service);
        // The signature is appended after the canonical query rather than inside it, since it
        // cannot sign itself. canonicalUri must already be encoded, for example by encodePath.
        return endpoint + canonicalUri + "?" + canonicalQuery + "&X-Amz-Signature=" + signature;
    }

    /** 按 RFC 3986 编码路径各段，保留 "/"。 */
    public static String encodePath(String path) {
        StringBuilder b = new StringBuilder();
        // Works on UTF-8 bytes. Java bytes are signed, so every non-ASCII byte is negative, fails
        // the ranges above and is percent-encoded through c & 0xff; for example, a b/é becomes
        // a%20b/%C3%A9.
        for (byte c : path.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c & 0xff));
            }
        }
        return b.toString();
    }

    private static String signature(String method, String canonicalUri, String canonicalQuery,
                                     Map<String, String> headers, String payloadHash, String amzDate,
                                     String scope, String secretKey, String region, String service) {
        // Re-sorting is needed here because presignPut passes an unordered Map.of. The keys coming
        // from sign are already sorted.
        Map<String, String> sorted = new TreeMap<>(headers);
        StringBuilder canonicalHeaders = new StringBuilder();
        sorted.forEach((k, v) -> canonicalHeaders.append(k).append(':').append(v).append('\n'));
        // canonicalHeaders already ends with a newline, so the extra newline leaves the blank line
        // that the canonical request has between the header lines and the signed-header list.
        String canonicalRequest = method + "\n" + canonicalUri + "\n" + canonicalQuery + "\n"
                + canonicalHeaders + "\n" + String.join(";", sorted.keySet()) + "\n" + payloadHash;
        String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        // Builds the signing key as a chain: an HMAC of the date keyed with AWS4 plus the secret,
        // then of region, service and the fixed aws4_request, each step keyed by the previous
        // result.
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), amzDate.substring(0, 8));
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        return hex(hmac(key, stringToSign));
    }

    private static String scope(String amzDate, String region, String service) {
        return amzDate.substring(0, 8) + "/" + region + "/" + service + "/aws4_request";
    }

    private static String canonicalQuery(Map<String, String> query) {
        if (query == null || query.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        new TreeMap<>(query).forEach((k, v) -> {
            if (b.length() > 0) b.append('&');
            // Unlike paths, query keys and values must encode / as %2F, so the output of
            // encodePath is post-processed. The TreeMap sorts the entries by key.
            b.append(encodePath(k).replace("/", "%2F")).append('=').append(encodePath(v).replace("/", "%2F"));
        });
        return b.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        // Lowercase hex, the form used for the hashes and the signature inside the signed strings.
        return HexFormat.of().formatHex(bytes);
    }
}

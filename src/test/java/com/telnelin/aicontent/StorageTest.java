/*
 * Tests the storage flow: uploading to a LOCAL presigned URL through the asset endpoint and
 * reading the file back, how StorageGateway picks a storage row, and how LocalStoragePort checks
 * keys. Each test inserts the rows it needs through the conf helper before calling the gateway.
 * Later inserts change what pick returns.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnelin.aicontent.entity.StorageConfRow;
import com.telnelin.aicontent.mapper.StorageConfMapper;
import com.telnelin.aicontent.port.StoragePort;
import com.telnelin.aicontent.port.impl.LocalStoragePort;
import com.telnelin.aicontent.service.StorageGateway;
import com.telnelin.aicontent.support.CryptoUtil;
import com.telnelin.common.support.BizException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/** Job 26 and LOCAL uploads, StorageGateway's pick order, LocalStoragePort's key checks. */
class StorageTest extends ApiTestBase {

    @Autowired StorageGateway storage;
    @Autowired StorageConfMapper confs;
    @Autowired LocalStoragePort local;

    /** A storage row as saveStorage writes it, keys encrypted under the default cred-key. */
    private void conf(String ownerType, long ownerId, String kind) {
        // Tenant 1 is fixed. A LOCAL row stores "local" as both encrypted keys, and any other kind
        // stores "ak" and "sk".
        StorageConfRow row = new StorageConfRow();
        row.setTenantId(1L);
        row.setOwnerType(ownerType);
        row.setOwnerId(ownerId);
        row.setKind(kind);
        row.setEndpoint("http://127.0.0.1:9");
        row.setBucket("b");
        row.setAkEnc(CryptoUtil.encrypt(DEFAULT_CRED_KEY, "LOCAL".equals(kind) ? "local" : "ak"));
        row.setSkEnc(CryptoUtil.encrypt(DEFAULT_CRED_KEY, "LOCAL".equals(kind) ? "local" : "sk"));
        confs.insert(row);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> put(String pathAndQuery, String token, byte[] body) {
        // Sends the body with a bearer token and a PNG content type, and returns the JSON envelope
        // as a map for ok or code to unpack.
        HttpHeaders h = new HttpHeaders();
        h.setBearerAuth(token);
        h.setContentType(MediaType.IMAGE_PNG);
        return rest.exchange(URI.create(pathAndQuery), HttpMethod.PUT, new HttpEntity<>(body, h), Map.class).getBody();
    }

    private ResponseEntity<byte[]> read(String key, String token) {
        // Fetches raw bytes so the test can compare content and the returned Content-Type.
        HttpHeaders h = new HttpHeaders();
        h.setBearerAuth(token);
        return rest.exchange("/api/v1/client/aicontent/asset?key=" + key, HttpMethod.GET, new HttpEntity<>(h), byte[].class);
    }

    @Test
    void uploadToTheLocalPresignedUrlThenReadTheAsset() {
        conf("TENANT", 0, "LOCAL");
        String token = tokenOf("alice");
        // With only a tenant LOCAL row, presign yields a URL on this server's asset endpoint and
        // echoes the content type as a header to send.
        StoragePort.Presign p = storage.presign(1, 0, "up/pic.png", "image/png", 600);
        assertEquals("image/png", p.headers().get("Content-Type"));
        String base = "http://127.0.0.1:8088";
        assertTrue(p.uploadUrl().startsWith(base + "/api/v1/client/aicontent/asset?key="), p.uploadUrl());
        byte[] bytes = "png-bytes".getBytes(StandardCharsets.UTF_8);
        // Stripping the base leaves a relative path and query for the test client. 9 is the byte
        // length of "png-bytes", reported back as "bytes".
        assertEquals(9, ((Number) ok(put(p.uploadUrl().substring(base.length()), token, bytes)).get("bytes")).intValue());

        ResponseEntity<byte[]> got = read("up/pic.png", token);
        assertArrayEquals(bytes, got.getBody());
        assertEquals(MediaType.IMAGE_PNG, got.getHeaders().getContentType());
        // A ".." segment is refused with 7107 even when it resolves to an existing key.
        assertEquals(7107, code(get("/asset?key=up/../up/pic.png", token)));
        // A missing token or a bad token gets 1401, for reads and for uploads.
        assertEquals(1401, code(get("/asset?key=up/pic.png", null)));
        assertEquals(1401, code(put("/api/v1/client/aicontent/asset?key=up/x.png", "bad-token", bytes)));
    }

    @Test
    void pickPrefersUserThenTenantCloudThenTenantLocal() {
        // With no rows pick returns null, and presign turns that into 7107.
        assertNull(storage.pick(1, 5));
        assertEquals(7107, assertThrows(BizException.class, () -> storage.presign(1, 5, "k.mp4", null, 60)).getCode());
        conf("TENANT", 0, "LOCAL");
        assertEquals("LOCAL", storage.pick(1, 5).getKind());
        // A tenant cloud row outranks the tenant LOCAL row inserted before it.
        conf("TENANT", 0, "QINIU");
        assertEquals("QINIU", storage.pick(1, 5).getKind());
        // The cloud URL carries an X-Amz-Signature query parameter, an S3-style presign.
        assertTrue(storage.presign(1, 5, "k.mp4", null, 60).uploadUrl().contains("X-Amz-Signature="));
        // A user 5 row wins over every tenant row, even a LOCAL one over cloud, and sourceOf
        // reports USER.
        conf("USER", 5, "LOCAL");
        assertEquals("LOCAL", storage.pick(1, 5).getKind());
        assertEquals("USER", storage.sourceOf(1, 5));
        // User 0 has no row of its own, so it falls back to the tenant cloud row.
        assertEquals("QINIU", storage.pick(1, 0).getKind());
    }

    @Test
    void localKeysOutsideTheDirectoryOrMissingAreRefused() {
        // The cases are parent traversal, ".." inside a name, an absolute path and a blank key.
        // Each gets the same "illegal key" message.
        for (String key : new String[] {"../etc/passwd", "a..b.mp4", "/etc/passwd", " "}) {
            BizException e = assertThrows(BizException.class, () -> local.resolveReadable(key), key);
            assertEquals("非法对象键", e.getMessage(), key);
        }
        assertThrows(BizException.class, () -> local.save("../x.png", new byte[1]));
        // A well-formed key that names no file fails differently: the message quotes the key.
        assertEquals("文件不存在：none/x.png", assertThrows(BizException.class,
                () -> local.resolveReadable("none/x.png")).getMessage());
    }
}

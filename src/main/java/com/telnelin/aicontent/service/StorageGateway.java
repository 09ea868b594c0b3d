/*
 * Chooses the storage configuration that applies to an account and routes uploads and presign
 * requests to the matching storage port. pick() runs up to three queries, taking the newest row by
 * id each time: the user's own row, then the tenant's default cloud row, then the tenant's default
 * LOCAL row. persist, presign, configured and sourceOf all start from that choice. The chosen
 * row's kind selects the LOCAL or S3 implementation, and its encrypted keys are decrypted into a
 * per-call context along with the local directory settings.
 */
package com.telnelin.aicontent.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.aicontent.entity.StorageConfRow;
import com.telnelin.aicontent.mapper.StorageConfMapper;
import com.telnelin.aicontent.port.StoragePort;
import com.telnelin.aicontent.port.impl.LocalStoragePort;
import com.telnelin.aicontent.port.impl.S3CompatibleStoragePort;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.aicontent.support.CryptoUtil;
import com.telnelin.common.support.BizException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 统一存储解析门户。
 *
 * <h3>选择顺序</h3>
 * <ol>
 * <li>该用户自己的配置（owner_type=USER）</li>
 * <li>该租户默认的 QINIU/OSS/S3 配置（owner_type=TENANT，owner_id=0）</li>
 * <li>该租户默认的 LOCAL 配置</li>
 * </ol>
 *
 * <p>LOCAL 用本地实现，其余用 S3 兼容实现；无配置时 {@link #persist} 返回 null。
 */
@Service
public class StorageGateway {

    private static final Logger log = LoggerFactory.getLogger(StorageGateway.class);

    /**
     * Filled once in the constructor with the keys LOCAL and S3, the only two keys implOf reads.
     */
    private final Map<String, StoragePort> impls = new HashMap<>();
    private final StorageConfMapper confs;
    /**
     * The key passed to CryptoUtil.decrypt for stored credentials; a default literal applies when
     * the property is absent.
     */
    @Value("${telnelin.aicontent.cred-key:CHANGE_ME_CRED_KEY}")
    private String credKey;
    /**
     * The local directory and base URL go into every context, whatever the row's kind.
     */
    @Value("${telnelin.aicontent.local-dir:./data/aicontent}")
    private String localDir;
    @Value("${telnelin.aicontent.local-base-url:http://127.0.0.1:8088}")
    private String localBaseUrl;

    public StorageGateway(LocalStoragePort local, S3CompatibleStoragePort s3, StorageConfMapper confs) {
        this.confs = confs;
        impls.put("LOCAL", local);
        impls.put("S3", s3);
    }

    /**
     * 为 userId 选出生效存储配置行（按上述顺序），未配置返回 null。
     */
    public StorageConfRow pick(long tenantId, long userId) {
        // The user lookup is skipped for ids at or below zero, so those callers go straight to the
        // tenant defaults.
        if (userId > 0) {
            // A user-owned row of any kind wins, including LOCAL, over every tenant row.
            StorageConfRow own = confs.selectOne(new LambdaQueryWrapper<StorageConfRow>()
                    .eq(StorageConfRow::getTenantId, tenantId)
                    .eq(StorageConfRow::getOwnerType, "USER")
                    .eq(StorageConfRow::getOwnerId, userId)
                    .orderByDesc(StorageConfRow::getId).last("LIMIT 1"));
            if (own != null) return own;
        }
        // Tenant cloud rows come before LOCAL, so a tenant with both QINIU and LOCAL rows always
        // uses the cloud one.
        StorageConfRow s3 = confs.selectOne(new LambdaQueryWrapper<StorageConfRow>()
                .eq(StorageConfRow::getTenantId, tenantId)
                .eq(StorageConfRow::getOwnerType, "TENANT")
                .eq(StorageConfRow::getOwnerId, 0L)
                .in(StorageConfRow::getKind, "QINIU", "OSS", "S3")
                .orderByDesc(StorageConfRow::getId).last("LIMIT 1"));
        if (s3 != null) {
            return s3;
        }
        return confs.selectOne(new LambdaQueryWrapper<StorageConfRow>()
                .eq(StorageConfRow::getTenantId, tenantId)
                .eq(StorageConfRow::getOwnerType, "TENANT")
                .eq(StorageConfRow::getOwnerId, 0L)
                .eq(StorageConfRow::getKind, "LOCAL")
                .orderByDesc(StorageConfRow::getId).last("LIMIT 1"));
    }

    /** 上传来源标签(USER/TENANT_DEFAULT/NONE)。 */
    public String sourceOf(long tenantId, long userId) {
        StorageConfRow conf = pick(tenantId, userId);
        if (conf == null) return "NONE";
        // The owner type is compared case-insensitively; any other owner type is reported as
        // TENANT_DEFAULT.
        return "USER".equalsIgnoreCase(conf.getOwnerType()) ? "USER" : "TENANT_DEFAULT";
    }

    /** 持久化产物到上传目标；未配置返回 null。 */
    public StoragePort.StoredObject persist(long tenantId, long userId, String objectKey, String sourceUrl) {
        StorageConfRow conf = pick(tenantId, userId);
        // Unlike presign, a missing configuration returns null here rather than throwing.
        if (conf == null) return null;
        StoragePort port = implOf(conf.getKind());
        return port.put(context(conf), sourceUrl, objectKey);
    }

    /**
     * 申请预签名上传地址（密钥在后端解密后签发）；未配置存储时抛错。
     */
    public StoragePort.Presign presign(long tenantId, long userId, String objectKey, String contentType, int expireSeconds) {
        StorageConfRow conf = pick(tenantId, userId);
        if (conf == null) throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "请在电脑管理端配置七牛存储");
        StoragePort port = implOf(conf.getKind());
        return port.presignPut(context(conf), objectKey, contentType, expireSeconds);
    }

    /** 该 userId 是否配置了生效存储。 */
    public boolean configured(long tenantId, long userId) {
        return pick(tenantId, userId) != null;
    }

    /* ------------------------------- helpers ------------------------------- */

    private StoragePort implOf(String kind) {
        // A null kind and every kind other than LOCAL go to the S3 port. For example, "qiniu"
        // becomes QINIU and uses S3, while "local" uses the local port.
        String k = kind == null ? "" : kind.toUpperCase();
        if ("LOCAL".equals(k)) return impls.get("LOCAL");
        return impls.get("S3");
    }

    /** 由配置行构造存储上下文（解密 AK/SK）。 */
    private StoragePort.StorageContext context(StorageConfRow conf) {
        // Credentials are decrypted on each call; a failure surfaces as a BizException from
        // decrypt().
        String ak = decrypt(conf.getAkEnc());
        String sk = decrypt(conf.getSkEnc());
        // The context carries the row's kind as stored, not the upper-cased form.
        return new StoragePort.StorageContext(conf.getKind(), conf.getEndpoint(), conf.getRegion(),
                conf.getBucket(), conf.getDomain(), ak, sk, localDir, localBaseUrl);
    }

    private String decrypt(String enc) {
        // A blank stored value becomes a null credential rather than an error.
        if (enc == null || enc.isBlank()) return null;
        try {
            return CryptoUtil.decrypt(credKey, enc);
        } catch (Exception e) {
            // Any decryption exception is turned into STORAGE_NOT_CONFIGURED, and the original
            // exception is neither logged nor chained.
            throw new BizException(AiErrorCodes.STORAGE_NOT_CONFIGURED, "存储密钥解密失败，请重新保存配置");
        }
    }
}

/*
 * Routes AI generation calls to ProviderPort implementations keyed by their code and resolves the
 * credential each call uses. The constructor indexes the injected ports, impl picks one by code,
 * findConf finds the configuration row, and context decrypts its key with credKey into a
 * ProviderContext. submit and poll each build a fresh context before delegating to the port, so a
 * saved configuration change takes effect on the next call. Stub codes skip the lookup and
 * decryption.
 */
package com.telnelin.aicontent.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnelin.aicontent.entity.NodeRunRow;
import com.telnelin.aicontent.entity.ProviderConfRow;
import com.telnelin.aicontent.mapper.ProviderConfMapper;
import com.telnelin.aicontent.port.ProviderPort;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.aicontent.support.CryptoUtil;
import com.telnelin.common.support.BizException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 供应商网关 + 用户级凭据解析。
 *
 * <p>取数优先级：① 用户级（owner_type=USER, owner_id=userId）→ ② 租户级默认（owner_type=TENANT, owner_id=0）→
 * ③ 未配置（拒绝执行，返回明确"缺密钥/先配置"）。供应商代码以 STUB 开头时直通 stub，免密钥。</p>
 */
@Service
public class ProviderGateway {

    private static final Logger log = LoggerFactory.getLogger(ProviderGateway.class);

    /**
     * One shared mapper, used only by parseParams to read params JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Filled once in the constructor; if two ports report the same code, the later one in the
     * injected list replaces the earlier.
     */
    private final Map<String, ProviderPort> impls = new HashMap<>();
    private final ProviderConfMapper confs;

    /**
     * Key passed to CryptoUtil.decrypt for every stored API key; the default applies only when the
     * property is unset.
     */
    @Value("${telnelin.aicontent.cred-key:CHANGE_ME_CRED_KEY}")
    private String credKey;

    public ProviderGateway(List<ProviderPort> providers, ProviderConfMapper confs) {
        this.confs = confs;
        for (ProviderPort p : providers) impls.put(p.code(), p);
        log.info("[aicontent] 已注册 AI 供应商：{}", impls.keySet());
    }

    public static boolean isStub(String providerCode) {
        // The prefix test is case-sensitive: "STUB_VIDEO" is a stub, "stub_video" is not.
        return providerCode != null && providerCode.startsWith("STUB");
    }

    /**
     * 校验供应商已配置可用凭据；STUB 供应商直接放行。
     */
    public void requireConfigured(String providerCode, long tenantId, long userId) {
        // Runs before the stub shortcut, so an unregistered STUB code still fails as an unknown
        // provider.
        impl(providerCode); // 校验已知供应商
        if (isStub(providerCode)) return;
        ProviderConfRow conf = findConf(providerCode, tenantId, userId);
        if (conf == null || conf.getApiKeyEnc() == null || conf.getApiKeyEnc().isBlank()) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "请在电脑管理端配置 GPU 接口");
        }
        // A null enabled flag counts as enabled; only an explicit 0 disables.
        if (conf.getEnabled() != null && conf.getEnabled() == 0) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "GPU 接口已停用，请在电脑管理端检查");
        }
    }

    /** 优先级解析：用户级 → 租户默认；均无返回 null。 */
    private ProviderConfRow findConf(String providerCode, long tenantId, long userId) {
        // A userId of zero or less goes straight to the tenant default. A user row, once found, is
        // returned even if its key is blank or it is disabled, so callers then reject it instead
        // of falling back to the tenant row.
        if (userId > 0) {
            ProviderConfRow u = confs.selectOne(new LambdaQueryWrapper<ProviderConfRow>()
                    .eq(ProviderConfRow::getTenantId, tenantId)
                    .eq(ProviderConfRow::getOwnerType, "USER")
                    .eq(ProviderConfRow::getOwnerId, userId)
                    .eq(ProviderConfRow::getProviderCode, providerCode)
                    .last("LIMIT 1"));
            if (u != null) return u;
        }
        // 租户级默认由管理端（电脑端）维护
        return confs.selectOne(new LambdaQueryWrapper<ProviderConfRow>()
                .eq(ProviderConfRow::getTenantId, tenantId)
                .eq(ProviderConfRow::getOwnerType, "TENANT")
                .eq(ProviderConfRow::getOwnerId, 0L)
                .eq(ProviderConfRow::getProviderCode, providerCode)
                .last("LIMIT 1"));
    }

    /** 来源诊断：返回 USER | TENANT_DEFAULT | NONE。 */
    public String sourceOf(String providerCode, long tenantId, long userId) {
        ProviderConfRow conf = findConf(providerCode, tenantId, userId);
        if (conf == null) return "NONE";
        // Any owner type other than USER, ignoring case, is reported as TENANT_DEFAULT.
        return "USER".equalsIgnoreCase(conf.getOwnerType()) ? "USER" : "TENANT_DEFAULT";
    }

    /** 按供应商代码路由到对应实现；LANE_ 前缀归 LANE 实现（已注册时）。 */
    public ProviderPort impl(String providerCode) {
        // "LANE_X" goes to the port registered as "LANE"; if none is registered, lookup falls
        // through to the full code "LANE_X" and throws unless a port has exactly that code.
        if (providerCode != null && providerCode.startsWith("LANE_")) {
            ProviderPort lane = impls.get("LANE");
            if (lane != null) return lane;
        }
        ProviderPort p = impls.get(providerCode);
        if (p == null) throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "未知 AI 供应商：" + providerCode);
        return p;
    }

    public ProviderPort.ProviderContext context(String providerCode, long tenantId, long userId,
                                                NodeRunRow node, int pollCount) {
        // Stub contexts carry a fixed key, no base URL and an empty params map.
        if (isStub(providerCode)) {
            return new ProviderPort.ProviderContext(tenantId, node.getId(), providerCode,
                    "stub-key", null, new HashMap<>(), pollCount);
        }
        ProviderConfRow conf = findConf(providerCode, tenantId, userId);
        // context applies the missing-key and disabled checks itself, so submit and poll reject an
        // unusable configuration even when requireConfigured was not called first.
        if (conf == null || conf.getApiKeyEnc() == null || conf.getApiKeyEnc().isBlank()) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "请在电脑管理端配置 GPU 接口");
        }
        if (conf.getEnabled() != null && conf.getEnabled() == 0) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "GPU 接口已停用，请在电脑管理端检查");
        }
        String apiKey;
        try {
            // Any decryption failure becomes PROVIDER_NOT_CONFIGURED; the original exception is
            // not attached or logged.
            apiKey = CryptoUtil.decrypt(credKey, conf.getApiKeyEnc());
        } catch (Exception e) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "供应商密钥解密失败，请重新保存配置");
        }
        return new ProviderPort.ProviderContext(tenantId, node.getId(), providerCode,
                apiKey, conf.getBaseUrl(), parseParams(conf.getParamsJson()), pollCount);
    }

    /** 提交生成任务。 */
    public ProviderPort.SubmitResult submit(String providerCode, long tenantId, long userId,
                                            NodeRunRow node, String prompt, String imageUrl,
                                            Integer durationSec, String resolution, String ratio) {
        ProviderPort port = impl(providerCode);
        // Submission always builds its context with a poll count of 0.
        ProviderPort.ProviderContext ctx = context(providerCode, tenantId, userId, node, 0);
        ProviderPort.GenerateRequest req = new ProviderPort.GenerateRequest(
                prompt, imageUrl, durationSec, resolution, ratio);
        log.info("[aicontent] 提交生成 node={} provider={} userId={}", node.getId(), providerCode, userId);
        return port.submit(ctx, req);
    }

    /** 轮询生成进度。 */
    public ProviderPort.PollResult poll(String providerCode, long tenantId, long userId,
                                        NodeRunRow node, int pollCount) {
        ProviderPort port = impl(providerCode);
        ProviderPort.ProviderContext ctx = context(providerCode, tenantId, userId, node, pollCount);
        // The node's providerTaskId is handed to the port unchanged; this method does not check it
        // for null.
        return port.poll(ctx, node.getProviderTaskId());
    }

    private Map<String, Object> parseParams(String json) {
        // Null or blank JSON gives an empty mutable map; malformed JSON, or JSON that is not an
        // object, is logged and also yields an empty map, so the call proceeds without params.
        if (json == null || json.isBlank()) return new HashMap<>();
        try {
            return JSON.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.warn("[aicontent] 供应商 params_json 解析失败，按空处理");
            return new HashMap<>();
        }
    }
}

/*
 * Answers licensing questions from a license.json snapshot in the runtime data directory, with the
 * in-memory test switches taking priority. Every call reads the file again through snapshot, so
 * edits take effect without a restart. A missing or unreadable file yields an empty map, which
 * locks the instance. instanceUsable, featureActive and lockReason check the overrides before the
 * snapshot keys locked, readonly, features and lockReason, and tenantId falls back to the
 * configured default.
 */
package com.telnelin.aicontent.port.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnelin.aicontent.port.LicensePort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 授权的本地实现 —— {@link LicensePort} 的默认实现。
 *
 * 读 runtime.data-dir/license.json 作为本机授权快照，并叠加 {@link LicenseTestOverrides} 的测试开关：
 * 测试锁盖住 instanceUsable()，测试关的功能盖住对应 featureActive()。
 * 无 license.json（本机未激活）或读取失败 → 整实例锁定。
 */
@Component
@Primary
public class LocalLicensePort implements LicensePort {

    private static final Logger log = LoggerFactory.getLogger(LocalLicensePort.class);

    private final ObjectMapper json = new ObjectMapper();
    private final Path dataDir;
    private final LicenseTestOverrides overrides;
    private final long defaultTenantId;

    public LocalLicensePort(@Value("${telnelin.runtime.data-dir:./data/runtime}") String dataDir,
                            @Value("${telnelin.aicontent.tenant-id:1}") long defaultTenantId,
                            LicenseTestOverrides overrides) {
        this.dataDir = Path.of(dataDir);
        this.defaultTenantId = defaultTenantId;
        this.overrides = overrides;
    }

    /** @return license.json 的键值映射；文件不存在 / 解析失败返回空 Map（= 未激活 = 锁定） */
    private Map<String, Object> snapshot() {
        try {
            Path f = dataDir.resolve("license.json");
            if (!Files.exists(f)) {
                return Map.of();
            }
            // The whole file is read as a generic map; malformed text or a top-level JSON array
            // throws and falls into the empty-map path.
            return json.readValue(Files.readString(f), Map.class);
        } catch (Exception e) {
            log.warn("[license] 读取本地授权快照失败：{}", e.getMessage());
            return Map.of();
        }
    }

    private static boolean truthy(Object v) {
        // Accepts Boolean true or any value whose text is "true" in any case; "1" or "yes" count
        // as false.
        return Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    @Override
    public boolean instanceUsable() {
        if (overrides.overriddenLocked()) {
            return false; // 测试开关优先，强制锁定
        }
        Map<String, Object> snap = snapshot();
        if (snap.isEmpty()) {
            return false; // 无快照 = 本机未激活 = 锁定
        }
        // Either locked or readonly blocks use; a non-empty snapshot with neither key is usable.
        return !truthy(snap.get("locked")) && !truthy(snap.get("readonly"));
    }

    @Override
    public long tenantId() {
        // A Number is used directly and a string like "42" is parsed; a missing key, an unparsable
        // value or an empty snapshot gives defaultTenantId.
        Object v = snapshot().get("tenantId");
        if (v instanceof Number n) {
            return n.longValue();
        }
        try {
            return v == null ? defaultTenantId : Long.parseLong(String.valueOf(v));
        } catch (Exception e) {
            return defaultTenantId;
        }
    }

    @Override
    public boolean featureActive(String featureCode) {
        if (featureCode == null || featureCode.isBlank()) {
            return true; // 无需特性门 = 总放行
        }
        if (overrides.featureOverriddenOff(featureCode)) {
            return false; // 测试关开关优先
        }
        Object f = snapshot().get("features"); // 列表或逗号分隔字符串
        // List entries are compared by their text, so a numeric entry 7 grants feature "7".
        if (f instanceof Collection<?> c) {
            for (Object o : c) {
                if (featureCode.equals(String.valueOf(o))) {
                    return true;
                }
            }
        } else if (f instanceof String s && !s.isBlank()) {
            // Each part is trimmed, so "a, b" grants "b"; empty parts never match because
            // featureCode is non-blank here.
            for (String part : List.of(s.split(","))) {
                if (featureCode.equals(part.trim())) {
                    return true;
                }
            }
        }
        return false; // 未授权该功能 = 关
    }

    @Override
    public String lockReason() {
        if (overrides.overriddenLocked()) {
            return "实例已停用（测试开关）";
        }
        Map<String, Object> snap = snapshot();
        Object reason = snap.get("lockReason");
        // An explicit lockReason is returned even when instanceUsable would be true, so a non-null
        // result alone does not prove a lock.
        if (reason != null && !String.valueOf(reason).isBlank()) {
            return String.valueOf(reason);
        }
        if (truthy(snap.get("readonly"))) {
            return "实例处于只读（授权异常）";
        }
        if (snap.isEmpty()) {
            // 无快照 = 本机尚未激活 = 锁定
            return "本机尚未激活，请先用卡密激活";
        }
        // null means the snapshot gives no reason to report.
        return null;
    }
}

/*
 * Reacts to an activation callback by creating one administrator login for a customer, keyed by
 * tenant and contact phone. The payload supplies the phone and tenant id, and a lookup skips any
 * existing account. Otherwise a row is inserted with a BCrypt hash of the configured default
 * password, super-admin rights and a forced password change.
 */
package com.telnelin.aicontent.support;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.aicontent.entity.UserRow;
import com.telnelin.aicontent.mapper.UserMapper;
import com.telnelin.runtime.support.ActivateHook;

import java.time.LocalDateTime;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * 客户开通：激活回调 → 在本产品建客户账号（管理员账号，手机号+默认密码）。
 * 默认密码走配置 {@code telnelin.aicontent.bootstrap-password}（默认 123456）。
 */
@Component
public class CustomerAccountBootstrap implements ActivateHook {

    private final UserMapper users;
    private final String bootstrapPassword;
    /**
     * Cost factor 10 means 2^10 hashing rounds per encode, and each encode salts independently, so
     * equal passwords give different hashes.
     */
    private final BCryptPasswordEncoder encoder = new BCryptPasswordEncoder(10);

    public CustomerAccountBootstrap(UserMapper users,
                                    @Value("${telnelin.aicontent.bootstrap-password:123456}")
                                    String bootstrapPassword) {
        this.users = users;
        // A property set to an empty or whitespace value falls back to the built-in default, so
        // the encoder never hashes a blank password.
        this.bootstrapPassword = (bootstrapPassword == null || bootstrapPassword.isBlank())
            ? "123456" : bootstrapPassword;
    }

    @Override
    public void onActivated(Map<String, Object> payload) {
        if (payload == null) return;
        String phone = str(payload.get("contactPhone"));
        if (phone.isBlank()) return; // 无联系手机号不建账号

        long tenantId = num(payload.get("tenantId"));
        // A missing, non-numeric or non-positive tenant id is routed to tenant 1; for example
        // "abc" parses to 0 and becomes 1.
        if (tenantId <= 0) tenantId = 1L;

        var exist = users.selectOne(new LambdaQueryWrapper<UserRow>()
            .eq(UserRow::getTenantId, tenantId)
            .eq(UserRow::getPhone, phone)
            .last("LIMIT 1"));
        if (exist != null) return; // 幂等：已开户则不覆盖既有密码

        UserRow row = new UserRow();
        row.setTenantId(tenantId);
        row.setLocationCode("");
        // The phone doubles as the username, so the login name and the lookup key are the same
        // value.
        row.setUsername(phone);
        row.setPhone(phone);
        row.setPasswordHash(encoder.encode(bootstrapPassword));
        row.setStatus("ACTIVE");
        row.setCanReview(0);
        row.setMustChangePassword(1);      // 首次登录强制改密
        row.setIsSuper(1);                 // 开通的管理员即超管
        row.setCreatedAt(LocalDateTime.now());
        row.setUpdatedAt(LocalDateTime.now());
        users.insert(row);
    }

    private static String str(Object v) { return v == null ? "" : String.valueOf(v).trim(); }

    private static long num(Object v) {
        // Numeric values are truncated, so 3.9 gives 3, while the string "3.9" fails
        // Long.parseLong and yields 0.
        if (v instanceof Number n) return n.longValue();
        if (v == null) return 0L;
        try { return Long.parseLong(String.valueOf(v)); } catch (Exception e) { return 0L; }
    }
}

/*
 * Authenticates accounts from the user table and keeps issued sessions in an in-memory token map,
 * so sessions do not survive a restart. login, userLogin and register each build a session map and
 * hand it to issue, which stores a copy with an expiry and returns a token. verify turns a bearer
 * token into a session, accepting a platform-signed ADMIN JWT when the map has no entry, and binds
 * it to the thread; changePassword, permissions and the current* getters depend on that binding.
 * Tenant ids come from the license when it holds a positive one, otherwise from configuration.
 */
package com.telnelin.aicontent.port.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.aicontent.entity.UserRow;
import com.telnelin.aicontent.mapper.UserMapper;
import com.telnelin.aicontent.port.AuthPort;
import com.telnelin.aicontent.service.ComplianceService;
import com.telnelin.aicontent.service.RbacService;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.common.support.BizException;
import com.telnelin.common.support.JwtVerifier;
import com.telnelin.common.support.PublicKeyHolder;
import com.telnelin.runtime.support.LocalLicense;

import io.jsonwebtoken.Claims;

import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * 默认鉴权实现：账号密码存 DB（BCrypt），token 存内存 Map，7 天过期。
 */
@Component
@RequiredArgsConstructor
public class DbAuthPort implements AuthPort, ServletRequestListener {

    private static final Logger log = LoggerFactory.getLogger(DbAuthPort.class);
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms. issue() reports this as expireSeconds = 604800.
     */
    private static final long SESSION_TTL_MS = 7L * 24 * 3600 * 1000;
    /**
     * Set by verify for the calling thread and cleared when its request ends. The current* methods
     * read it, so they only see a session on a thread that has called verify.
     */
    private static final ThreadLocal<Map<String, Object>> CURRENT = new ThreadLocal<>();

    private final UserMapper users;
    private final ComplianceService compliance;
    private final RbacService rbac;
    /** 控制平台公钥，用于验签控制平台签发的管理员会话 token（控制台免登录） */
    private final PublicKeyHolder platformKeys;
    /** 授权读取：取授权中的厂商 tenantId（多租户隔离用它） */
    private final LocalLicense license;
    /**
     * Cost factor 10 means 2^10 = 1024 rounds per hash; encode salts each hash, so hashes must be
     * compared with matches, never by string equality.
     */
    private final BCryptPasswordEncoder encoder = new BCryptPasswordEncoder(10);

    /** 配置默认租户（授权中无 tenantId 或读取失败时回退） */
    @Value("${telnelin.aicontent.tenant-id:1}")
    private long tenantId;
    // 配置的免登录超管账号，留空 = 关闭（默认）。
    @Value("${telnelin.aicontent.admin-phone:}")
    private String adminPhone;
    /**
     * Read only in login, and only when no user row in the tenant has the submitted phone; it is
     * compared as a plain string with the submitted password, and adminPhone must be non-blank for
     * that branch.
     */
    @Value("${telnelin.aicontent.admin-password:}")
    private String adminPassword;

    /** token -> session {uid, name, role, tenantId, userId, expireAt} */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    /**
     * Checks run in order: missing input, unknown phone (fallback admin or "not opened" error),
     * wrong password, then status, so a disabled account is only reported to someone who gave its
     * correct password. A DB row with the phone takes precedence over the configured admin.
     */
    @Override
    public Map<String, Object> login(String phone, String password) {
        if (phone == null || phone.isBlank() || password == null) {
            throw new BizException(1401, "账号或密码错误");
        }
        // Lookups are scoped to the resolved tenant, so the same phone under another tenant does
        // not match.
        long tid = resolveTenantId();
        UserRow row = users.selectOne(new LambdaQueryWrapper<UserRow>()
            .eq(UserRow::getTenantId, tid)
            .eq(UserRow::getPhone, phone.trim())
            .last("LIMIT 1"));
        // 超管兜底：库中无该手机号账号时，匹配配置的 admin-phone + admin-password 即登录为超管。
        if (row == null && adminPhone != null && !adminPhone.isBlank()
                && adminPhone.equals(phone.trim()) && adminPassword != null && adminPassword.equals(password)) {
            // The fallback admin has userId 0, so currentUserId returns 0 for it and
            // changePassword refuses it.
            Map<String, Object> session = new HashMap<>();
            session.put("uid", phone.trim());
            session.put("name", phone.trim());
            session.put("role", "ADMIN");
            session.put("tenantId", tid);
            session.put("userId", 0L);
            session.put("mustChangePassword", false);
            Map<String, Object> out = issue(session);
            out.put("mustChangePassword", false);
            return out;
        }
        if (row == null) {
            throw new BizException(1401,
                    "账号未开通。请先用卡密激活本机，再用建客户时填写的手机号登录");
        }
        if (row.getPasswordHash() == null || !encoder.matches(password, row.getPasswordHash())) {
            throw new BizException(1401, "账号或密码错误");
        }
        if (!"ACTIVE".equals(row.getStatus())) {
            throw new BizException(1401, "账号已停用");
        }
        // The last-login update happens before any session exists, so if updateById throws, no
        // token is issued.
        row.setLastLoginAt(LocalDateTime.now());
        row.setUpdatedAt(LocalDateTime.now());
        users.updateById(row);

        // Stored as an integer flag: only 1 counts, while null or 0 gives false.
        boolean must = row.getMustChangePassword() != null && row.getMustChangePassword() == 1;
        // 超管账号 → ADMIN 会话
        boolean superAdmin = row.getIsSuper() != null && row.getIsSuper() == 1;
        Map<String, Object> session = new HashMap<>();
        session.put("uid", phone.trim());                    // 登录名=手机号
        session.put("name", row.getUsername() == null ? phone.trim() : row.getUsername());
        session.put("role", superAdmin ? "ADMIN" : "USER");
        session.put("tenantId", tid);
        session.put("userId", row.getId());
        session.put("mustChangePassword", must);
        Map<String, Object> out = issue(session);
        out.put("mustChangePassword", must);
        return out;
    }

    /** 多租户：优先用授权中的 tenantId，缺失或读取失败时回退配置默认。 */
    private long resolveTenantId() {
        // Any read or parse failure, or a tenant id that is not positive, falls back to the
        // configured tenantId.
        try {
            // Examples: Number 5 gives 5; string "12" gives 12; null or blank gives 0 and falls
            // back; "abc" throws NumberFormatException and falls back; -3 is not positive and
            // falls back.
            Object v = license.read().get("tenantId");
            long t = v instanceof Number n ? n.longValue()
                    : v != null && !String.valueOf(v).isBlank() ? Long.parseLong(String.valueOf(v)) : 0;
            if (t > 0) return t;
        } catch (Exception ignored) { }
        return tenantId;
    }

    @Override
    public Map<String, Object> register(String username, String phone, String password,
                                        String inviteCode, String agreedVersion, boolean agreed, String ip) {
        // Length is counted in Java chars, so 8 is the minimum; unlike login, phone is optional
        // here.
        if (username == null || username.isBlank() || password == null || password.length() < 8) {
            throw new BizException(1001, "用户名必填，密码至少 8 位");
        }
        if (!agreed) {
            throw new BizException(AiErrorCodes.AGREEMENT_REQUIRED, "请先阅读并同意用户协议与内容合规承诺");
        }
        long tid = resolveTenantId();
        String currentVersion = compliance.currentAgreement(tid).getVersion();
        if (agreedVersion == null || agreedVersion.isBlank()) {
            agreedVersion = currentVersion;
        }
        // 唯一性检查：当前租户内用户名不能重复
        Long dup = users.selectCount(new LambdaQueryWrapper<UserRow>()
            .eq(UserRow::getTenantId, tid)
            .eq(UserRow::getUsername, username.trim()));
        // Uniqueness is per tenant: the same username under another tenant is accepted.
        if (dup != null && dup > 0) throw new BizException(1001, "用户名已被占用");
        if (phone != null && !phone.isBlank()) {
            Long dupPhone = users.selectCount(new LambdaQueryWrapper<UserRow>()
                .eq(UserRow::getTenantId, tid)
                .eq(UserRow::getPhone, phone.trim()));
            if (dupPhone != null && dupPhone > 0) throw new BizException(1001, "手机号已注册");
        }
        UserRow row = new UserRow();
        row.setTenantId(tid);
        row.setLocationCode("");
        row.setUsername(username.trim());
        // 当前租户首个用户标为超管
        Long existing = users.selectCount(new LambdaQueryWrapper<UserRow>().eq(UserRow::getTenantId, tid));
        row.setIsSuper(existing == null || existing == 0L ? 1 : 0);
        // A blank phone is stored as null, so this account can then sign in only through userLogin
        // by username.
        row.setPhone(phone == null || phone.isBlank() ? null : phone.trim());
        row.setPasswordHash(encoder.encode(password));
        row.setStatus("ACTIVE");
        row.setCanReview(0);
        row.setMustChangePassword(0);  // 本人注册，无需改密
        row.setInviteCode(inviteCode);
        row.setAgreedVersion(agreedVersion);
        row.setAgreedAt(LocalDateTime.now());
        row.setAgreedIp(ip);
        row.setCreatedAt(LocalDateTime.now());
        row.setUpdatedAt(LocalDateTime.now());
        users.insert(row);

        // The response repeats userId and adds the agreement version actually recorded, which may
        // be the defaulted current one.
        Map<String, Object> session = userSession(row);
        Map<String, Object> out = issue(session);
        out.put("userId", row.getId());
        out.put("agreedVersion", agreedVersion);
        log.info("[aicontent] 用户注册成功 id={} username={}", row.getId(), row.getUsername());
        return out;
    }

    @Override
    public Map<String, Object> userLogin(String account, String password, String ip) {
        if (account == null || account.isBlank() || password == null) {
            throw new BizException(1401, "账号或密码错误");
        }
        // 账号不存在与密码错误统一提示"账号或密码错误"，防枚举
        UserRow row = users.selectOne(new LambdaQueryWrapper<UserRow>()
            .eq(UserRow::getTenantId, resolveTenantId())
            .and(w -> w.eq(UserRow::getUsername, account.trim())
                .or()
                .eq(UserRow::getPhone, account.trim()))
            .last("LIMIT 1"));
        // The account may match either username or phone; LIMIT 1 keeps a single row when one
        // user's username equals another user's phone.
        if (row == null || !encoder.matches(password, row.getPasswordHash())) {
            throw new BizException(1401, "账号或密码错误");
        }
        if (!"ACTIVE".equals(row.getStatus())) {
            throw new BizException(1401, "账号已停用");
        }
        row.setLastLoginAt(LocalDateTime.now());
        row.setUpdatedAt(LocalDateTime.now());
        users.updateById(row);
        // Unlike login, this response has no mustChangePassword key.
        return issue(userSession(row));
    }

    @Override
    public void changePassword(String oldPw, String newPw) {
        // Needs a session bound by verify on this thread; without one, or for the fallback and
        // platform admins whose userId is 0, the call is refused.
        long uid = currentUserId();
        if (uid <= 0) throw new BizException(1401, "请先用手机号登录后再改密");
        if (newPw == null || newPw.length() < 8) throw new BizException(1001, "新密码至少 8 位");
        UserRow row = users.selectById(uid);
        if (row == null || !encoder.matches(oldPw, row.getPasswordHash())) {
            throw new BizException(1401, "原密码错误");
        }
        row.setPasswordHash(encoder.encode(newPw));
        row.setMustChangePassword(0);          // 改密后清首登强制标记
        row.setUpdatedAt(LocalDateTime.now());
        users.updateById(row);
    }

    /** 用户 session（非管理员）：用户名作登录标识 + USER/USER_REVIEWER 角色 */
    private Map<String, Object> userSession(UserRow row) {
        // Here uid is the username, whereas login uses the phone, and the map has no
        // mustChangePassword entry.
        Map<String, Object> session = new HashMap<>();
        session.put("uid", row.getUsername());
        session.put("name", row.getUsername());
        // 普通用户登录 → USER，普通用户；can_review=1 的用户视为 USER_REVIEWER（协作审核员）
        session.put("role", row.getCanReview() != null && row.getCanReview() == 1 ? "USER_REVIEWER" : "USER");
        session.put("tenantId", row.getTenantId());
        session.put("userId", row.getId());
        return session;
    }

    private Map<String, Object> issue(Map<String, Object> session) {
        // A UUID string is 36 characters; dropping its 4 hyphens leaves a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        // The stored copy gets expireAt while the returned copy gets token and expireSeconds, so
        // callers never see the expiry timestamp.
        Map<String, Object> stored = new HashMap<>(session);
        stored.put("expireAt", System.currentTimeMillis() + SESSION_TTL_MS);
        // Expired sessions are swept on every issue by scanning the whole map; verify removes only
        // the token it was given.
        sessions.values().removeIf(DbAuthPort::expired);
        sessions.put(token, stored);

        Map<String, Object> out = new HashMap<>(session);
        out.put("token", token);
        out.put("expireSeconds", SESSION_TTL_MS / 1000);
        return out;
    }

    @Override
    public Map<String, Object> verify(String bearerToken) {
        // Cleared first so a verify that throws leaves no earlier session bound to a reused
        // thread.
        CURRENT.remove();
        Map<String, Object> session = bearerToken == null ? null : sessions.get(bearerToken);
        // 控制平台免登录：session 未命中时，尝试把 token 当「控制平台签发的 JWT」验签；
        // 验过且 type=ADMIN → 直接放行为管理员会话（免再登录）。失败静默落到下面的"未登录"。
        if (session == null && bearerToken != null) {
            try {
                Claims claims = JwtVerifier.parseAny(bearerToken, platformKeys, false);
                // Any other type value, or a token that fails parsing or its signature check,
                // leaves session null and ends in the not-logged-in error.
                if ("ADMIN".equals(String.valueOf(claims.get("type")))) {
                    Map<String, Object> s = new HashMap<>();
                    s.put("uid", String.valueOf(claims.get("uid")));
                    s.put("name", String.valueOf(claims.get("uid")));
                    s.put("role", "ADMIN");
                    // The tenant comes from the license or configuration, not from the token's
                    // claims.
                    s.put("tenantId", resolveTenantId());
                    s.put("userId", 0L);  // 平台管理员，无对应 user 表记录
                    s.put("expireAt", claims.getExpiration() == null
                            ? System.currentTimeMillis() + SESSION_TTL_MS : claims.getExpiration().getTime());
                    // Once verified, a platform token is cached under itself until its own expiry
                    // (7 days when it has none), so later calls skip JWT parsing.
                    sessions.put(bearerToken, s);
                    session = s;
                }
            } catch (Exception ignore) {
                // 不是有效控制平台 token，放弃控制平台分支
            }
        }
        if (session == null) throw new BizException(1401, "未登录或登录已过期");
        // An expired session is dropped on first use, or when a new session is issued, and the
        // caller must log in again.
        if (expired(session)) {
            // Removed under the caller's token; for a cached platform session that key is the JWT
            // string itself.
            sessions.remove(bearerToken);
            throw new BizException(1401, "登录已过期，请重新登录");
        }
        CURRENT.set(session);
        return session;
    }

    /** Expiry is enforced only when expireAt is a Number. */
    private static boolean expired(Map<String, Object> session) {
        return session.get("expireAt") instanceof Number n && System.currentTimeMillis() > n.longValue();
    }

    /** 请求结束时解绑本线程会话，免得线程池复用时串到下一个请求。 */
    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        CURRENT.remove();
    }

    @Override
    public long currentTenantId() {
        Map<String, Object> s = CURRENT.get();
        // With no bound session this returns the configured tenantId, not the license-derived one
        // that resolveTenantId gives.
        return s == null ? tenantId : Long.parseLong(String.valueOf(s.get("tenantId")));
    }

    @Override
    public String currentRole() {
        Map<String, Object> s = CURRENT.get();
        // A session without a role entry yields the string "null", because String.valueOf of a
        // null Object returns that text.
        return s == null ? null : String.valueOf(s.get("role"));
    }

    @Override
    public long currentUserId() {
        Map<String, Object> s = CURRENT.get();
        // 0 comes back both when no session is bound and for admin sessions that store userId 0.
        if (s == null || s.get("userId") == null) return 0;
        return Long.parseLong(String.valueOf(s.get("userId")));
    }

    @Override
    public String currentName() {
        Map<String, Object> s = CURRENT.get();
        return s == null || s.get("name") == null ? "unknown" : String.valueOf(s.get("name"));
    }

    @Override
    public Set<String> permissions() {
        // 系统管理员（ADMIN）由 RbacService 按管理员标记处理
        boolean admin = "ADMIN".equals(currentRole());
        // The admin flag comes from the role string, so only role ADMIN gets it; USER_REVIEWER is
        // passed as non-admin.
        return rbac.permissions(currentTenantId(), currentUserId(), admin);
    }

    @Override
    public boolean has(String permissionCode) {
        // Each check rebuilds the whole permission set through rbac.
        return permissions().contains(permissionCode);
    }
}

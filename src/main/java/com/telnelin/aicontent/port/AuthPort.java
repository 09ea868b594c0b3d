package com.telnelin.aicontent.port;

import java.util.Map;
import java.util.Set;

/**
 * 鉴权端口：登录、注册、改密、token 校验，以及当前会话的租户/用户/角色/权限查询。
 */
public interface AuthPort {
    /** 登录（账号=手机号） */
    Map<String, Object> login(String account, String password);

    /** 修改当前用户密码 */
    void changePassword(String oldPw, String newPw);

    /** 解析 Bearer token，返回会话信息 {uid, name, role, tenantId, userId, ...} 或抛未登录异常 */
    Map<String, Object> verify(String bearerToken);

    /**
     * Tenant of the session that verify bound to the current thread. The database implementation
     * returns its configured default tenant when no session is bound, so this value alone cannot
     * show whether anyone is logged in.
     */
    long currentTenantId();

    /** 当前用户角色（如 ADMIN/USER/USER_REVIEWER），无会话时返回 null */
    String currentRole();

    /** 当前用户 ID（系统管理员返回 0） */
    long currentUserId();

    /** 当前用户名（日志/审计用） */
    String currentName();

    /** 当前用户的权限点码集合（用于按钮显隐 + 接口权限校验） */
    Set<String> permissions();

    /** 是否拥有指定权限点 */
    boolean has(String permissionCode);

    /** C 端用户注册，返回 {token, userId, tenantId, expireSeconds, agreedVersion} */
    Map<String, Object> register(String username, String phone, String password,
                                 String inviteCode, String agreedVersion, boolean agreed, String ip);

    /** C 端用户登录（账号=用户名或手机号），返回 {token, userId, tenantId, expireSeconds} */
    Map<String, Object> userLogin(String account, String password, String ip);
}

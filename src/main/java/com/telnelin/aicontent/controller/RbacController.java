/*
 * Exposes the role-based access endpoints under the client path: the caller's own role and
 * permission set, tenant account listing, granting and revoking role codes on accounts, listing
 * and saving roles, and the permission-point catalogue. Each handler first verifies the bearer
 * token through AuthPort, and the management handlers also demand account.manage via requirePerm.
 * Each handler then reads the caller's tenant id, user id or name from AuthPort, delegates the
 * data work to RbacService and wraps a map in Result.ok. Bad input surfaces as BizException.
 */
package com.telnelin.aicontent.controller;

import com.telnelin.aicontent.entity.RoleRow;
import com.telnelin.aicontent.port.AuthPort;
import com.telnelin.aicontent.service.RbacService;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.aicontent.support.AuthHeaders;
import com.telnelin.aicontent.support.Params;
import com.telnelin.common.dto.Result;
import com.telnelin.common.support.BizException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** 权限系统（账号授权 + 角色 + 权限点）。 */
@RestController
@RequestMapping("/api/v1/client/aicontent")
public class RbacController {

    /**
     * Each handler here calls verify before any current* or has lookup on this port.
     */
    private final AuthPort authPort;
    private final RbacService rbac;

    public RbacController(AuthPort authPort, RbacService rbac) {
        this.authPort = authPort; this.rbac = rbac;
    }

    /**
     * The header is optional at binding, so a missing header reaches this method as null rather
     * than being rejected by Spring.
     */
    private void auth(String authorization) { authPort.verify(AuthHeaders.bearer(authorization)); }

    /**
     * Authenticates first and consults has only after verify has run; a missing permission fails
     * with NO_PERMISSION, and the message carries the permission code.
     */
    private void requirePerm(String authorization, String perm) {
        auth(authorization);
        if (!authPort.has(perm)) throw new BizException(AiErrorCodes.NO_PERMISSION, "无权限：" + perm);
    }

    /** 当前登录用户的权限信息。 */
    @GetMapping("/permissions")
    public Result<Map<String, Object>> permissions(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        auth(authorization);
        long uid = authPort.currentUserId();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("role", authPort.currentRole());
        out.put("userId", uid);
        // True when RbacService flags the user, or when the session role equals the exact,
        // case-sensitive string ADMIN.
        out.put("isSuper", rbac.isSuper(uid) || "ADMIN".equals(authPort.currentRole()));
        // Copies the permissions into a new ArrayList, so the response holds a plain list whatever
        // collection type AuthPort returns.
        out.put("permissions", new ArrayList<>(authPort.permissions()));
        // 无用户 id 时视为超管
        out.put("roles", uid > 0 ? rbac.rolesOf(authPort.currentTenantId(), uid) : List.of("SUPER_ADMIN"));
        out.put("names", rbac.permissionNames());
        return Result.ok(out);
    }

    /** 账号管理列表。 */
    @GetMapping("/account/list")
    public Result<Map<String, Object>> accounts(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(required = false) String keyword) {
        requirePerm(authorization, "account.manage");
        // The keyword is optional and passed through unchanged, including null, so any filtering
        // lives in RbacService.accounts; results are scoped to the caller's tenant.
        return Result.ok(Map.of("records", rbac.accounts(authPort.currentTenantId(), keyword)));
    }

    /** 给账号授角色。 */
    @PostMapping("/account/grant")
    public Result<Map<String, Object>> grant(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        requirePerm(authorization, "account.manage");
        // userId is parsed before roleCode is checked, so a body missing both reports userId
        // first.
        long userId = longOf(body, "userId");
        String roleCode = Params.required(body, "roleCode");
        // Unlike revoke, grant also passes the caller's name from AuthPort.
        rbac.grant(authPort.currentTenantId(), userId, roleCode, authPort.currentName());
        // Echoes the parsed long, so a string "42" in the request comes back as the number 42.
        return Result.ok(Map.of("userId", userId, "roleCode", roleCode, "granted", true));
    }

    /** 撤销账号角色。 */
    @PostMapping("/account/revoke")
    public Result<Map<String, Object>> revoke(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        requirePerm(authorization, "account.manage");
        long userId = longOf(body, "userId");
        String roleCode = Params.required(body, "roleCode");
        // Tenant-scoped like grant, but no operator name is passed.
        rbac.revoke(authPort.currentTenantId(), userId, roleCode);
        return Result.ok(Map.of("userId", userId, "roleCode", roleCode, "revoked", true));
    }

    /** 角色列表。 */
    @GetMapping("/role/list")
    public Result<Map<String, Object>> roles(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        requirePerm(authorization, "account.manage");
        // Map.of rejects null values, so a null from roles or permissionNames makes this throw.
        return Result.ok(Map.of(
                "records", rbac.roles(authPort.currentTenantId()),
                "allPermissions", RbacService.ALL,
                "names", rbac.permissionNames()));
    }

    /** 新建/编辑角色（权限点）。 */
    @PostMapping("/role/save")
    public Result<Map<String, Object>> saveRole(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        requirePerm(authorization, "account.manage");
        Object perms = body.get("permissions");
        List<String> list = new ArrayList<>();
        // Only a JSON array is used: a missing key or any other type leaves the list empty. Null
        // elements are dropped and the others are stringified and trimmed, so [" a.b ", 3, null]
        // becomes ["a.b", "3"]. Duplicates and blank entries are not removed here.
        if (perms instanceof List<?> l) for (Object o : l) if (o != null) list.add(String.valueOf(o).trim());
        // code is required while name may be absent; the response is built from the returned row,
        // not from the raw request.
        RoleRow row = rbac.saveRole(authPort.currentTenantId(), Params.required(body, "code"),
                Params.str(body, "name"), list);
        // Map.of throws on null, so a returned row with a null name or null permissions makes this
        // fail.
        return Result.ok(Map.of("code", row.getCode(), "name", row.getName(), "permissions", row.getPermissions()));
    }

    /** 权限点清单。 */
    @GetMapping("/permission/list")
    public Result<Map<String, Object>> permissionList(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        // Only authentication is checked, so any verified caller can read the full permission
        // catalogue.
        auth(authorization);
        return Result.ok(Map.of("all", RbacService.ALL, "names", rbac.permissionNames()));
    }

    /**
     * Numbers go through longValue, so 3.9 gives 3 and an out-of-range double saturates. Other
     * values are trimmed and parsed, so " 12 " gives 12. A null body, a missing key or a blank
     * value fails as 必填, and text such as "12a", "1.5" or a value beyond long range fails as 类型错误,
     * both with code 1001.
     */
    private static long longOf(Map<String, Object> body, String key) {
        Object v = body == null ? null : body.get(key);
        if (v instanceof Number n) return n.longValue();
        String s = v == null ? "" : String.valueOf(v).trim();
        if (s.isEmpty()) throw new BizException(1001, key + " 必填");
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new BizException(1001, key + " 类型错误"); }
    }
}

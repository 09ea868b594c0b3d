/*
 * Works out which permission points an account holds in a tenant, and manages the role bindings
 * and custom roles behind them. A lookup first checks a request flag or the user row's is_super
 * value. Failing that, it joins the permissions of every role bound to the account. Each role's
 * list comes from the tenant role table (comma-separated) or, when there is no tenant row, from
 * the built-in map. Grants, revokes and role saves write the same tables the lookup reads, and
 * nothing is cached, so a change applies on the next call.
 */
package com.telnelin.aicontent.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.aicontent.entity.AccountRoleRow;
import com.telnelin.aicontent.entity.RoleRow;
import com.telnelin.aicontent.entity.UserRow;
import com.telnelin.aicontent.mapper.AccountRoleMapper;
import com.telnelin.aicontent.mapper.RoleMapper;
import com.telnelin.aicontent.mapper.UserMapper;
import com.telnelin.common.support.BizException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RbacService {

    private static final Logger log = LoggerFactory.getLogger(RbacService.class);

    /* ---- 全量权限点（permissionNames 给前端权限矩阵） ---- */
    public static final List<String> ALL = List.of(
            "wf.manage", "task.create", "task.review", "task.view.own", "task.view.all",
            "config.own", "config.tenant", "compliance.manage", "usage.view",
            "account.manage", "billing.view");

    /* ---- 内置角色 → 权限集 ---- */
    public static final Map<String, List<String>> BUILTIN = new LinkedHashMap<>();
    static {
        // SUPER_ADMIN shares the ALL list itself, so its permissions always match the full set.
        BUILTIN.put("SUPER_ADMIN", ALL);
        // 运营=除账号管理外全部
        BUILTIN.put("OPS", ALL.stream().filter(p -> !"account.manage".equals(p)).toList());
        BUILTIN.put("REVIEWER", List.of("task.review", "task.view.own", "billing.view"));
        // This USER set is also the fallback that permissions() uses when an account resolves to
        // nothing.
        BUILTIN.put("USER", List.of("task.create", "task.view.own", "billing.view"));
    }

    /**
     * Three mappers for user rows, tenant role rows and account-to-role bindings; this class holds
     * no other state.
     */
    private final UserMapper users;
    private final RoleMapper roles;
    private final AccountRoleMapper accountRoles;

    public RbacService(UserMapper users, RoleMapper roles, AccountRoleMapper accountRoles) {
        this.users = users;
        this.roles = roles;
        this.accountRoles = accountRoles;
    }

    /**
     * 账号生效权限点集合。
     * <ul>
     * <li>携带超管/管理员标记，或内置超管（{@code is_super=1}）→ 全量权限点</li>
     * <li>{@code userId<=0} → 空集合</li>
     * <li>否则按其所有角色编码映射到权限点集合并去重；无任何权限 → 退回普通用户权限</li>
     * </ul>
     *
     * @param tenantId     租户
     * @param userId       账号主键
     * @param superOrAdmin 请求携带的超管/管理员标记
     */
    public Set<String> permissions(long tenantId, long userId, boolean superOrAdmin) {
        // A LinkedHashSet keeps first-seen order and drops points that several roles grant twice.
        Set<String> out = new LinkedHashSet<>();
        // The flag is checked before userId is validated, so a flagged request with userId 0 still
        // gets every point; isSuper itself returns false for ids at or below zero without a query.
        if (superOrAdmin || isSuper(userId)) {
            out.addAll(ALL);
            return out;
        }
        if (userId <= 0) return out;
        for (AccountRoleRow b : accountRoles.selectList(new LambdaQueryWrapper<AccountRoleRow>()
                .eq(AccountRoleRow::getTenantId, tenantId)
                .eq(AccountRoleRow::getUserId, userId))) {
            // Each binding runs its own role lookup. Example: bindings REVIEWER and USER give
            // task.review, task.view.own, billing.view, task.create, with the shared points kept
            // once. A code with no tenant row and no built-in entry adds nothing.
            out.addAll(permissionsOfRole(tenantId, b.getRoleCode()));
        }
        // 没分配任何有效角色（或角色为空权限）→ 退回普通用户权限集
        if (out.isEmpty()) {
            // Because of this, any positive userId gets at least the USER points, even with no
            // bindings at all.
            out.addAll(BUILTIN.get("USER"));
        }
        return out;
    }

    /** 判断当前账号是否拥有指定权限点。 */
    public boolean has(long tenantId, long userId, boolean superOrAdmin, String permission) {
        // The full set is rebuilt on every check, which costs a user query plus binding and role
        // queries each time.
        return permissions(tenantId, userId, superOrAdmin).contains(permission);
    }

    /** 读取角色权限点：优先租户表，其次内置角色。 */
    public List<String> permissionsOfRole(long tenantId, String roleCode) {
        // A null or blank code returns an empty list before any query runs.
        if (roleCode == null || roleCode.isBlank()) return List.of();
        RoleRow row = roles.selectOne(new LambdaQueryWrapper<RoleRow>()
                .eq(RoleRow::getTenantId, tenantId).eq(RoleRow::getCode, roleCode)
                .last("LIMIT 1"));
        // A tenant row overrides the built-in entry with the same code, even when its stored list
        // is blank: split then yields an empty list, not the built-in points.
        if (row != null && row.getPermissions() != null) return split(row.getPermissions());
        return BUILTIN.getOrDefault(roleCode, List.of());
    }

    /** 账号在该租户下绑定的全部角色编码。 */
    public List<String> rolesOf(long tenantId, long userId) {
        // Codes come back in the mapper's order, one per binding, with no de-duplication.
        List<String> out = new ArrayList<>();
        for (AccountRoleRow b : accountRoles.selectList(new LambdaQueryWrapper<AccountRoleRow>()
                .eq(AccountRoleRow::getTenantId, tenantId)
                .eq(AccountRoleRow::getUserId, userId))) {
            out.add(b.getRoleCode());
        }
        return out;
    }

    /** 是否内置超管。 */
    public boolean isSuper(long userId) {
        if (userId <= 0) return false;
        UserRow u = users.selectById(userId);
        // Only an exact value of 1 counts; a null column means not super.
        return u != null && u.getIsSuper() != null && u.getIsSuper() == 1;
    }

    /* ------------------------------- 授权 ------------------------------- */

    /** 授予账号角色（幂等）。 */
    public void grant(long tenantId, long userId, String roleCode, String grantedBy) {
        if (userId <= 0 || roleCode == null || roleCode.isBlank())
            throw new BizException(1001, "userId/roleCode 必填");
        // The account is looked up by primary key alone.
        if (users.selectById(userId) == null)
            throw new BizException(1001, "账号不存在：" + userId);
        // Count-then-insert makes repeat grants of the same tenant, user and role a no-op that
        // writes no log line.
        Long exists = accountRoles.selectCount(new LambdaQueryWrapper<AccountRoleRow>()
                .eq(AccountRoleRow::getTenantId, tenantId).eq(AccountRoleRow::getUserId, userId)
                .eq(AccountRoleRow::getRoleCode, roleCode));
        if (exists != null && exists > 0) return;
        AccountRoleRow row = new AccountRoleRow();
        row.setTenantId(tenantId);
        row.setLocationCode("");
        row.setUserId(userId);
        row.setRoleCode(roleCode);
        row.setGrantedBy(grantedBy);
        row.setCreatedAt(LocalDateTime.now());
        accountRoles.insert(row);
        log.info("[aicontent] 授权 userId={} role={} by={}", userId, roleCode, grantedBy);
    }

    /** 回收账号角色。 */
    public void revoke(long tenantId, long userId, String roleCode) {
        // Deletes every binding that matches the triple; it does not fail when none match, and the
        // log line is written either way.
        accountRoles.delete(new LambdaQueryWrapper<AccountRoleRow>()
                .eq(AccountRoleRow::getTenantId, tenantId).eq(AccountRoleRow::getUserId, userId)
                .eq(AccountRoleRow::getRoleCode, roleCode));
        log.info("[aicontent] 收权 userId={} role={}", userId, roleCode);
    }

    /* ------------------------------- 账号列表 ------------------------------- */

    /** 列出租户账号（含角色与状态）。可按用户名/手机筛选。 */
    public List<Map<String, Object>> accounts(long tenantId, String keyword) {
        LambdaQueryWrapper<UserRow> qw = new LambdaQueryWrapper<UserRow>()
                .eq(UserRow::getTenantId, tenantId).orderByAsc(UserRow::getId);
        if (keyword != null && !keyword.isBlank()) {
            // The keyword match sits inside and(...), so the OR between username and phone stays
            // grouped under the tenant condition. Without that grouping, phone matches from other
            // tenants would leak in.
            qw.and(w -> w.like(UserRow::getUsername, keyword).or().like(UserRow::getPhone, keyword));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (UserRow u : users.selectList(qw)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("userId", u.getId());
            m.put("username", u.getUsername());
            m.put("phone", u.getPhone());
            m.put("status", u.getStatus());
            // Reported with the same rule as isSuper(): true only when the column equals 1.
            m.put("isSuper", u.getIsSuper() != null && u.getIsSuper() == 1);
            // Each listed account triggers its own binding query.
            m.put("roles", rolesOf(tenantId, u.getId()));
            m.put("lastLoginAt", u.getLastLoginAt());
            out.add(m);
        }
        return out;
    }

    /* ------------------------------- 角色管理 ------------------------------- */

    /** 列出可用角色（内置 + 租户自定义）。 */
    public List<Map<String, Object>> roles(long tenantId) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Built-ins come first, in BUILTIN insertion order, followed by tenant rows ordered by id.
        // A tenant row that reuses a built-in code appears twice, and permissionsOfRole uses the
        // tenant row's list.
        BUILTIN.forEach((code, perms) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("name", nameOf(code));
            m.put("permissions", perms);
            m.put("builtin", true);
            out.add(m);
        });
        for (RoleRow r : roles.selectList(new LambdaQueryWrapper<RoleRow>()
                .eq(RoleRow::getTenantId, tenantId).orderByAsc(RoleRow::getId))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", r.getCode());
            m.put("name", r.getName());
            m.put("permissions", split(r.getPermissions()));
            m.put("builtin", false);
            out.add(m);
        }
        return out;
    }

    /** 新建/更新自定义角色，权限点须在全量权限点内。 */
    public RoleRow saveRole(long tenantId, String code, String name, List<String> permissions) {
        // An empty permission list is rejected along with a missing code.
        if (code == null || code.isBlank() || permissions == null || permissions.isEmpty())
            throw new BizException(1001, "code/permissions 必填");
        for (String p : permissions) {
            // The first point not found in ALL aborts the whole save before anything is read or
            // written.
            if (!ALL.contains(p)) throw new BizException(1001, "未知权限点：" + p);
        }
        // A match on tenant and code means update, otherwise insert. A built-in code can be saved
        // this way and then overrides the built-in list.
        RoleRow row = roles.selectOne(new LambdaQueryWrapper<RoleRow>()
                .eq(RoleRow::getTenantId, tenantId).eq(RoleRow::getCode, code).last("LIMIT 1"));
        if (row == null) {
            row = new RoleRow();
            row.setTenantId(tenantId);
            row.setLocationCode("");
            row.setCode(code);
            row.setBuiltin(0);
            row.setCreatedAt(LocalDateTime.now());
        }
        // A blank or missing name falls back to the code.
        row.setName(name == null || name.isBlank() ? code : name);
        // Points are stored comma-joined, which split() reverses; duplicates in the input are
        // kept.
        row.setPermissions(String.join(",", permissions));
        // The id is null only for a row built above, so this branch follows whether the lookup
        // found a row.
        if (row.getId() == null) roles.insert(row); else roles.updateById(row);
        return row;
    }

    /* ------------------------------- 权限点元数据 ------------------------------- */

    /** 权限点 → 中文说明（给前端权限矩阵展示）。 */
    public Map<String, String> permissionNames() {
        // The keys follow the same order as ALL, and each has a display label.
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        m.put("wf.manage", "工作流（方案）管理");
        m.put("task.create", "创建生成任务");
        m.put("task.review", "内容审核（待办与通过/驳回）");
        m.put("task.view.own", "查看自己的任务与产物");
        m.put("task.view.all", "查看他人任务与产物（内容可见）");
        m.put("config.own", "已停用（密钥只在电脑管理端配置）");
        m.put("config.tenant", "配置七牛与GPU");
        m.put("compliance.manage", "合规管理（词库/协议/下架/留痕）");
        m.put("usage.view", "用量与统计");
        m.put("account.manage", "账号与授权管理");
        m.put("billing.view", "成本账本查看");
        return m;
    }

    /* ------------------------------- helpers ------------------------------- */

    private static String nameOf(String code) {
        // Display labels for the four built-in codes; any other code is shown as itself.
        switch (code) {
            case "SUPER_ADMIN": return "超级管理（全部权限）";
            case "OPS": return "运营（除账号管理外全部）";
            case "REVIEWER": return "审核员（只做审核）";
            case "USER": return "普通用户（自助生成）";
            default: return code;
        }
    }

    private static List<String> split(String csv) {
        // Pieces are trimmed and empty ones dropped, so " a, ,b " gives [a, b]; Stream.toList
        // returns an unmodifiable list.
        if (csv == null || csv.isBlank()) return List.of();
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}

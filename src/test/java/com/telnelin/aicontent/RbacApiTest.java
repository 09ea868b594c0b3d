/*
 * Checks the role-based access endpoints: own permissions, the account list with its keyword
 * filter, grant and revoke, tenant roles saved over builtin ones, and the permission catalogue.
 * Expected lists come from RbacService.ALL and RbacService.BUILTIN, so the assertions follow those
 * constants. Account and role changes use a platform ADMIN token, which the permissions endpoint
 * reports with the single role SUPER_ADMIN.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnelin.aicontent.service.RbacService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 8–12: own permissions, accounts, grant and revoke, roles, permission list. */
class RbacApiTest extends ApiTestBase {

    private final String admin = platformToken("ADMIN");

    /**
     * The JSON number may arrive as Integer or Long, so it is read through Number.
     */
    private long idOf(Map<String, Object> registered) { return ((Number) registered.get("userId")).longValue(); }

    private Object permissionsOf(String token) { return ok(get("/permissions", token)).get("permissions"); }

    private void grant(long userId, String role) {
        ok(post("/account/grant", admin, Map.of("userId", userId, "roleCode", role)));
    }

    @Test
    void ownPermissionsForSuperAndPlainUser() {
        String alice = tokenOf("alice");
        String bob = tokenOf("bob");
        Map<String, Object> superUser = ok(get("/permissions", alice));
        assertEquals(true, superUser.get("isSuper"));
        // The first registered account is super and gets the whole ALL list; the second gets the
        // builtin USER list.
        assertEquals(RbacService.ALL, superUser.get("permissions"));
        Map<String, Object> plain = ok(get("/permissions", bob));
        assertEquals(false, plain.get("isSuper"));
        assertEquals(RbacService.BUILTIN.get("USER"), plain.get("permissions"));
        assertEquals(List.of("SUPER_ADMIN"), ok(get("/permissions", admin)).get("roles"));
    }

    @Test
    void accountListFiltersByKeywordAndNeedsAccountManage() {
        // alice gets a phone so the keyword can match it; bob has none.
        register("alice", "13800000001");
        String bob = tokenOf("bob");
        List<?> all = (List<?>) ok(get("/account/list", admin)).get("records");
        assertEquals(2, all.size());
        // Keyword 0001 finds only alice, through her phone 13800000001, since neither username
        // contains it.
        List<?> found = (List<?>) ok(get("/account/list?keyword=0001", admin)).get("records");
        assertEquals("alice", ((Map<?, ?>) found.get(0)).get("username"));
        assertEquals(1, found.size());
        assertEquals(7110, code(get("/account/list", bob)));
    }

    @Test
    void grantAndRevokeChangePermissions() {
        register("alice", null);
        Map<String, Object> bobReg = register("bob", null);
        String bob = (String) bobReg.get("token");
        grant(idOf(bobReg), "REVIEWER");
        // Granting the same role twice still leaves the role list as just REVIEWER.
        grant(idOf(bobReg), "REVIEWER");
        assertEquals(List.of("REVIEWER"), ok(get("/permissions", bob)).get("roles"));
        // A user holding only REVIEWER gets exactly the builtin REVIEWER list, not one merged with
        // USER.
        assertEquals(RbacService.BUILTIN.get("REVIEWER"), permissionsOf(bob));
        ok(post("/account/revoke", admin, Map.of("userId", idOf(bobReg), "roleCode", "REVIEWER")));
        // After the revoke, the user falls back to the USER list.
        assertEquals(RbacService.BUILTIN.get("USER"), permissionsOf(bob));
        // An unknown user id and a non-numeric id both answer 1001.
        assertEquals(1001, code(post("/account/grant", admin, Map.of("userId", 999999, "roleCode", "OPS"))));
        assertEquals(1001, code(post("/account/grant", admin, Map.of("userId", "x", "roleCode", "OPS"))));
    }

    @Test
    void tenantRoleOverridesBuiltinAndUnknownRoleFallsBackToUser() {
        register("alice", null);
        Map<String, Object> bobReg = register("bob", null);
        String bob = (String) bobReg.get("token");
        // Saving a tenant role under a builtin code trims the permissions and stores them as one
        // comma-joined string.
        Map<String, Object> saved = ok(post("/role/save", admin,
                Map.of("code", "REVIEWER", "name", "审核", "permissions", List.of(" usage.view ", "task.review"))));
        assertEquals("usage.view,task.review", saved.get("permissions"));
        grant(idOf(bobReg), "REVIEWER");
        // The tenant role replaces the builtin REVIEWER list, in the saved order.
        assertEquals(List.of("usage.view", "task.review"), permissionsOf(bob));

        ok(post("/account/revoke", admin, Map.of("userId", idOf(bobReg), "roleCode", "REVIEWER")));
        // A granted code that matches neither a builtin nor a tenant role falls back to the USER
        // permissions.
        grant(idOf(bobReg), "GHOST");
        assertEquals(RbacService.BUILTIN.get("USER"), permissionsOf(bob));
    }

    @Test
    void roleListAndSaveRefuseUnknownPermission() {
        ok(post("/role/save", admin, Map.of("code", "EDITOR", "permissions", List.of("task.create"))));
        Map<String, Object> listed = ok(get("/role/list", admin));
        List<?> records = (List<?>) listed.get("records");
        // The list holds every builtin role plus the saved EDITOR, which comes last, is not
        // builtin, and is named EDITOR because no name was given.
        assertEquals(RbacService.BUILTIN.size() + 1, records.size());
        Map<?, ?> editor = (Map<?, ?>) records.get(records.size() - 1);
        assertEquals("EDITOR", editor.get("name"));
        assertEquals(false, editor.get("builtin"));
        // An unknown permission answers 1001 with a message naming it; a save with no permissions
        // also answers 1001.
        Map<String, Object> bad = post("/role/save", admin, Map.of("code", "X", "permissions", List.of("nope")));
        assertEquals(1001, code(bad));
        assertTrue(String.valueOf(bad.get("message")).contains("nope"));
        assertEquals(1001, code(post("/role/save", admin, Map.of("code", "X"))));
    }

    @Test
    void permissionListNeedsOnlyLogin() {
        // A logged-in token returns the full ALL catalogue as data.all, while no token gives 1401.
        Map<String, Object> data = ok(get("/permission/list", tokenOf("alice")));
        assertEquals(RbacService.ALL, data.get("all"));
        assertEquals(1401, code(get("/permission/list", null)));
    }
}

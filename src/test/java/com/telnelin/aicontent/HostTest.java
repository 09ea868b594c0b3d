/*
 * Covers the activation hook and the test hooks. activate passes a payload map to every
 * ActivateHook bean in the context, as the runtime would. The tests then inspect the resulting
 * customer admin through the login, permissions, password and account-list endpoints. The hook
 * tests switch on provider fail mode, a feature flag and the lock, then check that reset clears
 * fail mode and the lock message, and that a missing or wrong X-Test-Token gets 1401.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telnelin.aicontent.port.impl.StubAsyncProvider;
import com.telnelin.runtime.support.ActivateHook;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

/** Job 28, the activation hook as the runtime calls it, and job 29, the test hooks. */
class HostTest extends ApiTestBase {

    @Autowired ApplicationContext context;

    /**
     * getBeansOfType returns every ActivateHook bean, so all of them receive the same payload.
     */
    private void activate(Map<String, Object> payload) {
        context.getBeansOfType(ActivateHook.class).values().forEach(h -> h.onActivated(payload));
    }

    private Map<String, Object> login(String account, String password) {
        // The phone is accepted as the account. The result is not unwrapped, so callers can check
        // failure codes.
        return post("/user/login", null, Map.of("account", account, "password", password));
    }

    @Test
    void activationCreatesTheCustomerAdminOncePerTenantAndPhone() {
        // Given a padded phone and a numeric tenantId, the hook creates an admin who can log in
        // with the trimmed phone and password 123456, and who is super.
        activate(Map.of("tenantId", 1, "contactPhone", " 13900000000 "));
        String token = (String) ok(login("13900000000", "123456")).get("token");
        assertEquals(true, ok(get("/permissions", token)).get("isSuper"));
        ok(post("/user/password", token, Map.of("oldPassword", "123456", "newPassword", "newpassword1")));
        // The same tenant, given as a string, and the same phone create no second admin: the
        // changed password still works and the default one now fails with 1401.
        activate(Map.of("tenantId", "1", "contactPhone", "13900000000"));
        assertEquals(1401, code(login("13900000000", "123456")));
        ok(login("13900000000", "newpassword1"));
        // A blank phone creates nothing, so the account list still holds a single record.
        activate(Map.of("tenantId", 1, "contactPhone", " "));
        assertEquals(1, ((List<?>) ok(get("/account/list", platformToken("ADMIN"))).get("records")).size());
    }

    @Test
    void testHooksSwitchStateAndSigV4Passes() {
        assertEquals(true, ok(hook("/sigv4", Map.of())).get("ok"));
        assertEquals(true, ok(hook("/provider", Map.of("fail", true))).get("failMode"));
        // With the feature switched off and the lock set, a gated call returns the lock's own
        // message instead of the not-activated one.
        ok(hook("/feature", Map.of("code", "AI_WORKFLOW", "on", false)));
        ok(hook("/lock", Map.of()));
        Map<String, Object> locked = get("/workflow/list", tokenOf("alice"));
        assertEquals(6012, code(locked));
        assertEquals("实例已停用（测试开关）", locked.get("message"));
        // After reset, fail mode is off and the gated call is back to the not-activated message.
        ok(hook("/reset", Map.of()));
        assertFalse(StubAsyncProvider.failMode());
        assertEquals("本机尚未激活，请先用卡密激活", get("/workflow/list", tokenOf("bob")).get("message"));
        // The feature hook answers 1001 when code and on are missing.
        assertEquals(1001, code(hook("/feature", Map.of())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void testHooksRefuseAMissingOrWrongToken() {
        // With no header at all the hook answers 1401; the request body is null.
        assertEquals(1401, code(rest.postForObject("/api/v1/aicontent/_test/reset", null, Map.class)));
        HttpHeaders wrong = new HttpHeaders();
        wrong.set("X-Test-Token", TEST_TOKEN + "x");
        assertEquals(1401, code(rest.postForObject("/api/v1/aicontent/_test/lock",
                new HttpEntity<>(Map.of(), wrong), Map.class)));
    }
}

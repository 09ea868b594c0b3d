/*
 * Checks that, with no license.json, each gated endpoint first applies its own authentication and
 * role checks and only then refuses with code 6012 and the lock message. USER_CALLS and
 * REVIEW_CALLS pair each endpoint with a body carrying every required field, so parameter
 * validation does not answer before the gate. The single test walks both lists with no token, a
 * plain user token and an ADMIN token. It then checks the login endpoint and two service methods
 * called in-process.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telnelin.aicontent.service.AiContentService;
import com.telnelin.common.support.BizException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Jobs 6 and 17–25: with no license.json every gated call answers 6012 with the lock reason,
 * after its own auth check.
 */
class GatedApiTest extends ApiTestBase {

    /**
     * assertLocked compares against this exact text, and HostTest expects the same text after a
     * reset.
     */
    private static final String LOCKED = "本机尚未激活，请先用卡密激活";

    @Autowired AiContentService service;

    /**
     * One endpoint to probe: its HTTP method, its path in the form call accepts, and its request
     * body or null.
     */
    private record Call(HttpMethod method, String path, Object body) {}

    /** Every parameter the gated endpoints require, so each reaches its gate. */
    private static final Map<String, Object> BODY = Map.ofEntries(Map.entry("code", "c"), Map.entry("dagJson", "{}"),
            Map.entry("workflowCode", "c"), Map.entry("taskNo", "T1"), Map.entry("nodeCode", "generate"),
            Map.entry("decision", "PASS"), Map.entry("objectKey", "a.mp4"), Map.entry("text", "t"),
            Map.entry("providerCode", "STUB"), Map.entry("apiKey", "k"), Map.entry("kind", "LOCAL"),
            Map.entry("skey", "gen.video"));

    /**
     * Client endpoints that need only a login: each must answer 1401 with no token and 6012 for a
     * plain user. GET calls send no body and carry any parameters in the query.
     */
    private static final List<Call> USER_CALLS = List.of(
            new Call(HttpMethod.GET, "/workflow/list", null),
            new Call(HttpMethod.POST, "/workflow/save", BODY),
            new Call(HttpMethod.POST, "/workflow/publish", BODY),
            new Call(HttpMethod.POST, "/task/create", BODY),
            new Call(HttpMethod.GET, "/task/detail?taskNo=T1", null),
            new Call(HttpMethod.GET, "/task/list", null),
            new Call(HttpMethod.POST, "/task/publish", BODY),
            new Call(HttpMethod.POST, "/task/node/adjust", BODY),
            new Call(HttpMethod.POST, "/task/node/reject", BODY),
            new Call(HttpMethod.POST, "/task/node/decide", BODY),
            new Call(HttpMethod.POST, "/task/node/replace", BODY),
            new Call(HttpMethod.POST, "/reference/analyze", BODY),
            new Call(HttpMethod.POST, "/chat", BODY),
            new Call(HttpMethod.POST, "/provider/config", BODY),
            new Call(HttpMethod.GET, "/provider/lanes", null),
            new Call(HttpMethod.GET, "/storage/config", null),
            new Call(HttpMethod.POST, "/storage/config", BODY),
            new Call(HttpMethod.POST, "/setting/save", BODY),
            new Call(HttpMethod.GET, "/setting/publish", null),
            new Call(HttpMethod.POST, "/task/upload-url", BODY));

    /**
     * Endpoints that also need ADMIN: 1401 without a token, 7110 for a plain user, and the lock
     * only for ADMIN. The review paths start with /api and so bypass the client prefix; takedown
     * does not.
     */
    private static final List<Call> REVIEW_CALLS = List.of(
            new Call(HttpMethod.GET, "/api/v1/review/aicontent/todo", null),
            new Call(HttpMethod.GET, "/api/v1/review/aicontent/detail?taskNo=T1", null),
            new Call(HttpMethod.POST, "/api/v1/review/aicontent/decide", BODY),
            new Call(HttpMethod.GET, "/api/v1/review/aicontent/list", null),
            new Call(HttpMethod.POST, "/compliance/takedown", BODY));

    /**
     * Both the code and the exact message must match. The path is used as the failure text so a
     * failing endpoint is named.
     */
    private void assertLocked(Call c, String token) {
        Map<String, Object> r = call(c.method(), c.path(), token, c.body());
        assertEquals(6012, code(r), c.path());
        assertEquals(LOCKED, r.get("message"), c.path());
    }

    @Test
    void gatedCallsAnswer6012AfterTheirAuthCheck() {
        // The first registered account becomes super, as RbacApiTest checks, so bob is the plain
        // user whose token exercises the role checks.
        tokenOf("alice");
        String user = tokenOf("bob");
        String admin = platformToken("ADMIN");
        for (Call c : USER_CALLS) {
            assertEquals(1401, code(call(c.method(), c.path(), null, c.body())), c.path());
            assertLocked(c, user);
        }
        for (Call c : REVIEW_CALLS) {
            assertEquals(1401, code(call(c.method(), c.path(), null, c.body())), c.path());
            assertEquals(7110, code(call(c.method(), c.path(), user, c.body())), c.path());
            assertLocked(c, admin);
        }
        // Login needs no token, so with no auth check to pass it reaches the lock directly.
        assertLocked(new Call(HttpMethod.POST, "/auth/login", Map.of("phone", "13800000001", "password", PASSWORD)), null);
        // The gate also holds when the service is called in-process outside any controller:
        // taskStats and effectiveConfig throw BizException with code 6012.
        assertEquals(6012, assertThrows(BizException.class, service::taskStats).getCode());
        assertEquals(6012, assertThrows(BizException.class, service::effectiveConfig).getCode());
    }
}

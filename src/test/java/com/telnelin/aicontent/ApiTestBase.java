/*
 * Base for the API integration tests: it boots the runtime application on a random port and gives
 * subclasses helpers that send JSON calls through TestRestTemplate and unwrap the
 * code/message/data envelope the server answers with. Before each test, resetData calls the reset
 * hook and then empties the role and account-role tables, so tests start without custom roles or
 * grants. Ordinary users come from register or tokenOf, which go through the real register
 * endpoint. Control-platform callers use platformToken, signed by an RSA pair whose public half
 * reaches the application as a dynamic property.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.telnelin.aicontent.mapper.AccountRoleMapper;
import com.telnelin.aicontent.mapper.RoleMapper;
import com.telnelin.runtime.RuntimeApplication;

import io.jsonwebtoken.Jwts;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the service as the runtime does, on a random port against the aicontent_test database,
 * with no license.json, the poll job left to the tests, and a platform key whose private half
 * signs the tests' platform tokens. Every test starts from the reset hook.
 */
@SpringBootTest(classes = RuntimeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
            "spring.datasource.url=jdbc:mariadb://localhost:3306/aicontent_test",
            "telnelin.aicontent.test-token=" + ApiTestBase.TEST_TOKEN,
            "telnelin.runtime.data-dir=target/no-license",
            "telnelin.aicontent.local-dir=target/test-assets",
            "telnelin.aicontent.poll-initial-delay-ms=3600000"
        })
public abstract class ApiTestBase {

    // Sent as X-Test-Token by hook and also set as the application's test-token property, so the
    // two values always agree.
    protected static final String TEST_TOKEN = "test-token";
    /** The cred-key every component uses when the setting is absent. */
    protected static final String DEFAULT_CRED_KEY = "CHANGE_ME_CRED_KEY";
    // Every account made by register gets this password, and GatedApiTest reuses it for its login
    // call.
    protected static final String PASSWORD = "password123";
    // Generated once when the class loads, so every test signs with the same pair that platformKey
    // publishes.
    protected static final KeyPair PLATFORM_KEYS = rsa();

    // Runs before the context starts, so the application sees the public key as Base64 of its
    // standard encoded form, which is X.509 for an RSA public key.
    @DynamicPropertySource
    static void platformKey(DynamicPropertyRegistry registry) {
        registry.add("telnelin.platform.public-key",
                () -> Base64.getEncoder().encodeToString(PLATFORM_KEYS.getPublic().getEncoded()));
    }

    @Autowired protected TestRestTemplate rest;
    @Autowired private RoleMapper roles;
    @Autowired private AccountRoleMapper accountRoles;

    // The reset hook must succeed first, because ok fails the test on any nonzero code. An empty
    // QueryWrapper deletes every row of each table.
    @BeforeEach
    void resetData() {
        ok(hook("/reset", Map.of()));
        roles.delete(new QueryWrapper<>());
        accountRoles.delete(new QueryWrapper<>());
    }

    /** Calls an endpoint; paths not starting with /api are under /api/v1/client/aicontent. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> call(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) headers.setBearerAuth(token);
        String url = path.startsWith("/api") ? path : "/api/v1/client/aicontent" + path;
        // Returns the raw JSON envelope as a Map, so callers choose between unwrapping it with ok
        // and reading code themselves.
        return rest.exchange(url, method, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    protected Map<String, Object> get(String path, String token) { return call(HttpMethod.GET, path, token, null); }

    protected Map<String, Object> post(String path, String token, Object body) {
        return call(HttpMethod.POST, path, token, body);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> hook(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        // Test hooks are authorised by this header rather than by a bearer token.
        headers.set("X-Test-Token", TEST_TOKEN);
        // Hooks live under /api/v1/aicontent/_test, outside the client prefix that call adds.
        return rest.postForObject("/api/v1/aicontent/_test" + path, new HttpEntity<>(body, headers), Map.class);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> ok(Map<String, Object> result) {
        // The server's message becomes the assertion text, so a failing call shows its reason.
        assertEquals(0, code(result), String.valueOf(result.get("message")));
        return (Map<String, Object>) result.get("data");
    }

    // Going through Number copes with whichever numeric type the JSON parser produced.
    protected static int code(Map<String, Object> result) { return ((Number) result.get("code")).intValue(); }

    protected Map<String, Object> register(String username, String phone) {
        // Copied into a HashMap because a Map.of map is immutable and phone may still be added.
        Map<String, Object> body = new HashMap<>(Map.of("username", username, "password", PASSWORD, "agreed", true));
        // A null phone is left out of the body rather than sent as null.
        if (phone != null) body.put("phone", phone);
        // Registration needs no token. Tests read token, userId and agreedVersion from the
        // returned data.
        return ok(post("/user/register", null, body));
    }

    // Each call registers a new account and keeps only its bearer token.
    protected String tokenOf(String username) { return (String) register(username, null).get("token"); }

    /** A control-platform token signed with the configured platform key. */
    protected static String platformToken(String type) {
        // The uid claim is fixed as ops, and type selects the caller kind, for example ADMIN. No
        // expiry is set, and signWith infers the RSA signature algorithm from the private key.
        return Jwts.builder().claim("type", type).claim("uid", "ops").signWith(PLATFORM_KEYS.getPrivate()).compact();
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // Uses 2048-bit keys. A failure is rethrown unchecked so the static field initialiser
            // can call this method.
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

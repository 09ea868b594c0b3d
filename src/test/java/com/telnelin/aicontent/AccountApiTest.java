/*
 * Drives the account endpoints through HTTP calls and checks response codes, returned fields and,
 * through UserMapper, the stored user rows. Most tests register users and then act with the tokens
 * they obtain. The platform tests instead sign tokens with the platform private key and expect
 * only ADMIN-type tokens to open a session.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telnelin.aicontent.entity.UserRow;
import com.telnelin.aicontent.mapper.UserMapper;
import com.telnelin.aicontent.port.AuthPort;
import com.telnelin.common.support.BizException;

import io.jsonwebtoken.Jwts;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Jobs 1–5 and 7: register, login, password, profile, platform sign-in, features. */
class AccountApiTest extends ApiTestBase {

    @Autowired UserMapper users;
    @Autowired AuthPort auth;

    @Test
    void registerMakesFirstUserSuperAndLogsIn() {
        // The first registered account is stored with isSuper 1, yet its role in the response is
        // still USER. The second account gets isSuper 0.
        Map<String, Object> first = register("alice", "13800000001");
        assertEquals("USER", first.get("role"));
        assertEquals("v1", first.get("agreedVersion"));
        assertEquals(1, users.selectById(((Number) first.get("userId")).longValue()).getIsSuper());
        Map<String, Object> second = register("bob", null);
        assertEquals(0, users.selectById(((Number) second.get("userId")).longValue()).getIsSuper());
    }

    @Test
    void loginByUsernameOrPhoneThenProfile() {
        register("alice", "13800000001");
        ok(post("/user/login", null, Map.of("account", "alice", "password", PASSWORD)));
        // Both the username and the phone number log in to the same account. The token from the
        // phone login is the one used to read the profile.
        String token = (String) ok(post("/user/login", null,
                Map.of("account", "13800000001", "password", PASSWORD))).get("token");
        Map<String, Object> profile = ok(get("/user/profile", token));
        assertEquals("alice", profile.get("name"));
        assertEquals("USER", profile.get("role"));
        assertEquals(1, ((Number) profile.get("tenantId")).intValue());
    }

    @Test
    void changePasswordReplacesTheOldOne() {
        String token = tokenOf("alice");
        // A wrong old password gives 1401. After a successful change, logging in with the old
        // password also gives 1401.
        assertEquals(1401, code(post("/user/password", token,
                Map.of("oldPassword", "wrong-old-pw", "newPassword", "newpassword1"))));
        ok(post("/user/password", token, Map.of("oldPassword", PASSWORD, "newPassword", "newpassword1")));
        assertEquals(1401, code(post("/user/login", null, Map.of("account", "alice", "password", PASSWORD))));
        ok(post("/user/login", null, Map.of("account", "alice", "password", "newpassword1")));
    }

    @Test
    void registerAndLoginErrors() {
        assertEquals(1001, code(post("/user/register", null,
                Map.of("username", "alice", "password", "short", "agreed", true))));
        assertEquals(7109, code(post("/user/register", null,
                Map.of("username", "alice", "password", PASSWORD, "agreed", false))));
        assertEquals(1001, code(post("/user/register", null, Map.of("password", PASSWORD, "agreed", true))));
        register("alice", "13800000001");
        assertEquals(1001, code(post("/user/register", null,
                Map.of("username", "alice", "password", PASSWORD, "agreed", true))));
        assertEquals(1001, code(post("/user/register", null,
                Map.of("username", "carol", "phone", "13800000001", "password", PASSWORD, "agreed", true))));
        // A wrong password and an unknown account both yield 1401, so the response does not reveal
        // which case occurred.
        assertEquals(1401, code(post("/user/login", null, Map.of("account", "alice", "password", "wrongpass1"))));
        assertEquals(1401, code(post("/user/login", null, Map.of("account", "nobody", "password", PASSWORD))));

        // Only one user exists at this point, so the first row is the one just registered. Its
        // status is changed directly through the mapper, not through the API.
        UserRow row = users.selectList(null).get(0);
        row.setStatus("DISABLED");
        users.updateById(row);
        Map<String, Object> disabled = post("/user/login", null, Map.of("account", "alice", "password", PASSWORD));
        assertEquals(1401, code(disabled));
        assertEquals("账号已停用", disabled.get("message"));

        assertEquals(1401, code(get("/user/profile", "no-such-token")));
        assertEquals(1401, code(get("/user/profile", null)));
    }

    @Test
    void platformAdminTokenGetsAdminSession() {
        Map<String, Object> profile = ok(get("/user/profile", platformToken("ADMIN")));
        assertEquals("ADMIN", profile.get("role"));
        // A platform ADMIN session has userId 0. A USER-type platform token and a token with one
        // extra character are both rejected with 1401.
        assertEquals(0, ((Number) profile.get("userId")).intValue());
        assertEquals(1401, code(get("/user/profile", platformToken("USER"))));
        assertEquals(1401, code(get("/user/profile", platformToken("ADMIN") + "x")));
    }

    @Test
    void platformSessionEndsWithItsToken() throws InterruptedException {
        // The token expires 3 seconds after it is created. Sleeping 3.5 seconds puts the second
        // call past that moment, showing the session does not outlive its token.
        String token = Jwts.builder().claim("type", "ADMIN").claim("uid", "ops")
                .expiration(new Date(System.currentTimeMillis() + 3000)).signWith(PLATFORM_KEYS.getPrivate()).compact();
        ok(get("/user/profile", token));
        Thread.sleep(3500);
        assertEquals(1401, code(get("/user/profile", token)));
    }

    @Test
    void failedVerifyLeavesNoSessionOnTheThread() {
        // The successful verify runs first so the thread holds a session. The failed verify must
        // then leave currentUserId at 0 and currentRole null, not the earlier user's values.
        auth.verify(tokenOf("alice"));
        assertThrows(BizException.class, () -> auth.verify("no-such-token"));
        assertEquals(0, auth.currentUserId());
        assertEquals(null, auth.currentRole());
    }

    @Test
    void featuresListNoneWithoutLicense() {
        // Without a license the active feature list is empty, while industryCode is still
        // AI_CONTENT.
        Map<String, Object> data = ok(get("/features", tokenOf("alice")));
        assertEquals("AI_CONTENT", data.get("industryCode"));
        assertEquals(List.of(), data.get("active"));
    }
}

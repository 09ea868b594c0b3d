/*
 * Exercises the compliance endpoints end to end: the current user agreement and publishing a new
 * one, the sensitive-word text check, user reports with their log entries, and the sensitive-word
 * admin calls. Admin calls use a platform ADMIN token. Words are added through the admin endpoint,
 * then altered directly through SensitiveWordMapper to set up disabled and blank entries.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.aicontent.entity.SensitiveWordRow;
import com.telnelin.aicontent.mapper.SensitiveWordMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Jobs 13–16: agreement, text check, reports, and the ADMIN-only compliance calls. */
class ComplianceApiTest extends ApiTestBase {

    @Autowired SensitiveWordMapper words;

    /**
     * JUnit 5 creates a new instance for each test by default, so each test signs its own ADMIN
     * token.
     */
    private final String admin = platformToken("ADMIN");

    private Map<String, Object> check(String token, String text) {
        return ok(post("/compliance/check", token, Map.of("text", text)));
    }

    private void addWord(String word, String level) {
        ok(post("/admin/sensitive-word", admin, Map.of("word", word, "level", level)));
    }

    @Test
    void agreementDefaultsThenPublishedVersion() {
        String user = tokenOf("alice");
        // Before anything is published, the agreement endpoint reports v1.
        assertEquals("v1", ok(get("/compliance/agreement/current", user)).get("version"));
        ok(post("/admin/agreement/publish", admin, Map.of("version", "v2", "title", "新协议", "body", "正文")));
        Map<String, Object> current = ok(get("/compliance/agreement/current", user));
        assertEquals("v2", current.get("version"));
        assertEquals("新协议", current.get("title"));
        // A user who registers after the publish records the newly published version.
        assertEquals("v2", register("bob", null).get("agreedVersion"));
    }

    @Test
    void checkLevelsBlockOverReviewIgnoringCaseDisabledAndBlankWords() {
        String user = tokenOf("alice");
        addWord("Gamble", "BLOCK");
        addWord("rumor", "review");
        // No word matches, so the result is PASS with an empty hits list.
        assertEquals(Map.of("action", "PASS", "hits", List.of()), check(user, "a quiet day"));
        // Matching ignores case: RUMOR hits the word stored as rumor. The level given as lowercase
        // review comes back as REVIEW.
        assertEquals(Map.of("action", "REVIEW", "hits", List.of("rumor")), check(user, "a RUMOR spreads"));
        // When words of both levels match, BLOCK wins and hits holds only the BLOCK word. The hit
        // keeps its stored spelling Gamble, not the text's gAMBLE.
        assertEquals(Map.of("action", "BLOCK", "hits", List.of("Gamble")), check(user, "rumor of a gAMBLE"));

        SensitiveWordRow gamble = words.selectOne(new LambdaQueryWrapper<SensitiveWordRow>()
                .eq(SensitiveWordRow::getWord, "Gamble"));
        // Setting enabled to 0 in the table disables Gamble, so the next check falls back to
        // REVIEW from rumor alone.
        gamble.setEnabled(0);
        words.updateById(gamble);
        // A whitespace-only word is inserted directly. The check of "a b c" must still PASS, so a
        // blank word must not match the spaces in the text.
        SensitiveWordRow blank = new SensitiveWordRow();
        blank.setTenantId(1L);
        blank.setWord(" ");
        blank.setEnabled(1);
        words.insert(blank);
        assertEquals("REVIEW", check(user, "rumor of a gamble").get("action"));
        assertEquals("PASS", check(user, "a b c").get("action"));
    }

    @Test
    void reportIsListedWithItsLog() {
        String user = tokenOf("alice");
        Map<String, Object> r = ok(post("/compliance/report", user, Map.of("taskNo", "T1", "reason", "违规")));
        assertEquals("OPEN", r.get("status"));
        // A second report on T1, this time without a reason, answers 1001.
        assertEquals(1001, code(post("/compliance/report", user, Map.of("taskNo", "T1"))));
        // Reports are filtered by status: the new report is listed under OPEN, and nothing is
        // listed under DONE.
        List<?> reports = (List<?>) ok(get("/compliance/reports?status=OPEN", admin)).get("records");
        assertEquals("违规", ((Map<?, ?>) reports.get(0)).get("reason"));
        assertEquals(0, ((List<?>) ok(get("/compliance/reports?status=DONE", admin)).get("records")).size());
        List<?> logs = (List<?>) ok(get("/compliance/logs", admin)).get("records");
        // The report also wrote a compliance log entry, which is the first record and has kind
        // REPORT.
        assertEquals("REPORT", ((Map<?, ?>) logs.get(0)).get("kind"));
    }

    @Test
    void sensitiveWordsListAddDeleteForAdminOnly() {
        String user = tokenOf("alice");
        // Adding " spam " with level other, then spam with REVIEW, leaves one row. That row is
        // stored trimmed with level REVIEW, so the second add lands on the same word instead of
        // creating a duplicate.
        addWord(" spam ", "other");
        addWord("spam", "REVIEW");
        List<?> list = (List<?>) ok(get("/admin/sensitive-word?keyword=sp", admin)).get("records");
        assertEquals(1, list.size());
        Map<?, ?> spam = (Map<?, ?>) list.get(0);
        assertEquals("spam", spam.get("word"));
        assertEquals("REVIEW", spam.get("level"));
        // Delete takes the id as a query parameter, not in a body.
        ok(call(HttpMethod.DELETE, "/admin/sensitive-word?id=" + spam.get("id"), admin, null));
        assertEquals(0, ((List<?>) ok(get("/admin/sensitive-word", admin)).get("records")).size());

        // A plain registered user gets 7110 on each of these ADMIN-only calls: list, publish, logs
        // and reports.
        assertEquals(7110, code(get("/admin/sensitive-word", user)));
        assertEquals(7110, code(post("/admin/agreement/publish", user, Map.of("version", "v9"))));
        assertEquals(7110, code(get("/compliance/logs", user)));
        assertEquals(7110, code(get("/compliance/reports", user)));
    }
}

/*
 * Enforces per-tenant content compliance: requireAgreed gates a user on an agreement timestamp,
 * version and ACTIVE status, and check scans text against that tenant's enabled sensitive words,
 * returning BLOCK, REVIEW or PASS. The word, agreement and report methods read and write rows
 * through their mappers, filtered by tenantId. report also writes a trail entry through log, which
 * is annotated for a new transaction and catches any insert exception, logging a warning instead
 * of propagating it. New rows get an empty location code and a creation time from
 * LocalDateTime.now().
 */
package com.telnelin.aicontent.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.aicontent.entity.AgreementRow;
import com.telnelin.aicontent.entity.ComplianceLogRow;
import com.telnelin.aicontent.entity.ComplianceReportRow;
import com.telnelin.aicontent.entity.SensitiveWordRow;
import com.telnelin.aicontent.entity.UserRow;
import com.telnelin.aicontent.mapper.AgreementMapper;
import com.telnelin.aicontent.mapper.ComplianceLogMapper;
import com.telnelin.aicontent.mapper.ComplianceReportMapper;
import com.telnelin.aicontent.mapper.SensitiveWordMapper;
import com.telnelin.aicontent.mapper.UserMapper;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.common.support.BizException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 合规服务：
 * 同意协议版本管理、违禁词拦截（分级 BLOCK/REVIEW）、合规留痕、内容举报。
 * 通过 {@link #requireAgreed} 守门 + {@link #check} 校验文本内容。
 */
@Service
public class ComplianceService {

    private static final Logger log = LoggerFactory.getLogger(ComplianceService.class);

    /**
     * Fallback values used by currentAgreement when the tenant has no enabled agreement row.
     */
    public static final String DEFAULT_VERSION = "v1";
    public static final String DEFAULT_TITLE = "用户协议与内容合规承诺";
    /**
     * Five numbered clauses joined with newline separators and no trailing newline.
     */
    public static final String DEFAULT_BODY = String.join("\n",
            "1. 本服务为 AI 内容生成工具，用户须遵守《生成式人工智能服务管理暂行办法》及国家法律法规。",
            "2. 严禁生成违法违规、危害国家安全、损害国家利益、色情暴力、侵犯他人权利的内容。",
            "3. 用户承诺对其输入的提示词与生成的全部内容负责；因内容引发的责任由用户自行承担。",
            "4. 平台已采取违禁词拦截、AI 生成标识、内容审核、留痕与投诉举报等措施；发现违规内容将予以下架并保留追究权利。",
            "5. 生成结果带有 AI 生成标识（水印），用户不得移除或篡改。");

    /** 校验结果：PASS / REVIEW / BLOCK。 */
    public record CheckResult(String action, List<String> hits) {
        /**
         * These are the only action strings check returns; callers compare the result's action
         * against them.
         */
        public static final String PASS = "PASS";
        public static final String REVIEW = "REVIEW";
        public static final String BLOCK = "BLOCK";
    }

    private final SensitiveWordMapper words;
    private final ComplianceLogMapper logs;
    private final AgreementMapper agreements;
    private final ComplianceReportMapper reports;
    private final UserMapper users;

    public ComplianceService(final SensitiveWordMapper words, final ComplianceLogMapper logs,
                             final AgreementMapper agreements, final ComplianceReportMapper reports,
                             final UserMapper users) {
        this.words = words;
        this.logs = logs;
        this.agreements = agreements;
        this.reports = reports;
        this.users = users;
    }

    /**
     * 生成接口守门：用户须已同意协议且账号有效（userId<=0 表示无用户上下文，跳过）。
     * Tenant id is accepted by the gate but not used in the lookup; the user row alone decides.
     */
    public void requireAgreed(long tenantId, long userId) {
        if (userId <= 0) return;
        UserRow u = users.selectById(userId);
        if (u == null) throw new BizException(AiErrorCodes.AGREEMENT_REQUIRED, "用户不存在，请重新登录");
        // Both agreedAt and agreedVersion must be non-null. This check runs before the status
        // check, so a disabled user who never agreed gets the agreement message, not the disabled
        // one; all three failures share the AGREEMENT_REQUIRED code.
        if (u.getAgreedAt() == null || u.getAgreedVersion() == null) {
            throw new BizException(AiErrorCodes.AGREEMENT_REQUIRED, "请先同意用户协议与内容合规承诺");
        }
        // 仅校验已同意，无单独版本校验
        if (!"ACTIVE".equals(u.getStatus())) throw new BizException(AiErrorCodes.AGREEMENT_REQUIRED, "账号已停用");
    }

    /** 内容校验：命中 BLOCK 词 → BLOCK；命中 REVIEW 词 → REVIEW；否则 PASS。 */
    public CheckResult check(long tenantId, String text) {
        // Null or blank text passes at once without touching the database.
        if (text == null || text.isBlank()) return new CheckResult(CheckResult.PASS, List.of());
        // Matching happens in memory, so every call reads the tenant's full list of enabled words.
        List<SensitiveWordRow> list = words.selectList(new LambdaQueryWrapper<SensitiveWordRow>()
                .eq(SensitiveWordRow::getTenantId, tenantId)
                .eq(SensitiveWordRow::getEnabled, 1));
        // Matching is a case-insensitive substring test; Locale.ROOT keeps lowercasing independent
        // of the server locale. Example: text "Buy CHEAP now" and word "Cheap" both lower to
        // contain "cheap", so it hits.
        String lower = text.toLowerCase(Locale.ROOT);
        List<String> hitBlock = new ArrayList<>();
        List<String> hitReview = new ArrayList<>();
        for (SensitiveWordRow w : list) {
            // A blank word would match every text, because contains of an empty string is always
            // true, so such rows are skipped.
            if (w.getWord() == null || w.getWord().isBlank()) continue;
            if (lower.contains(w.getWord().toLowerCase(Locale.ROOT))) {
                // Only a level equal to REVIEW, ignoring case, counts as review; null, BLOCK or
                // any unknown level is treated as BLOCK.
                if ("REVIEW".equalsIgnoreCase(w.getLevel())) {
                    hitReview.add(w.getWord());
                } else {
                    // Hits keep the word as stored, not lowercased, and a word listed twice in the
                    // table is added twice.
                    hitBlock.add(w.getWord());
                }
            }
        }
        // BLOCK outranks REVIEW: text hitting block word "x" and review word "y" returns BLOCK
        // with hits ["x"] only, dropping the review hits.
        if (!hitBlock.isEmpty()) return new CheckResult(CheckResult.BLOCK, hitBlock);
        if (!hitReview.isEmpty()) return new CheckResult(CheckResult.REVIEW, hitReview);
        return new CheckResult(CheckResult.PASS, List.of());
    }

    /** 合规留痕（独立事务，失败不阻断主流程）。 */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void log(long tenantId, long userId, Long taskId, Long nodeRunId,
                    String kind, List<String> hitWords, String action, String detail, String operator) {
        try {
            ComplianceLogRow r = new ComplianceLogRow();
            r.setTenantId(tenantId);
            r.setLocationCode("");
            r.setUserId(userId);
            r.setTaskId(taskId);
            r.setNodeRunId(nodeRunId);
            r.setKind(kind);
            // Hits are joined with commas, e.g. ["a","b"] becomes "a,b"; an empty list stores an
            // empty string and null stays null.
            r.setHitWords(hitWords == null ? null : String.join(",", hitWords));
            r.setAction(action);
            // Detail is cut to at most 480 characters: a 600-character reason keeps its first 480,
            // a 100-character one is stored whole.
            r.setDetail(detail == null ? null : detail.substring(0, Math.min(detail.length(), 480)));
            r.setOperator(operator);
            r.setCreatedAt(LocalDateTime.now());
            logs.insert(r);
        } catch (Exception e) {
            log.warn("[aicontent] 合规留痕写入失败：{}", e.toString());
        }
    }

    /** 当前生效的用户协议（无则返回内置默认版）。 */
    public AgreementRow currentAgreement(long tenantId) {
        // Among enabled rows the highest id wins; LIMIT 1 is appended as raw SQL so selectOne gets
        // a single row.
        AgreementRow a = agreements.selectOne(new LambdaQueryWrapper<AgreementRow>()
                .eq(AgreementRow::getTenantId, tenantId)
                .eq(AgreementRow::getEnabled, 1)
                .orderByDesc(AgreementRow::getId)
                .last("LIMIT 1"));
        if (a != null) return a;
        // The default row is built in memory only, never inserted, so it has no id and no
        // publishedAt.
        AgreementRow dft = new AgreementRow();
        dft.setTenantId(tenantId);
        dft.setVersion(DEFAULT_VERSION);
        dft.setTitle(DEFAULT_TITLE);
        dft.setBody(DEFAULT_BODY);
        dft.setEnabled(1);
        return dft;
    }

    /**
     * Inserts a new enabled row without disabling older ones; currentAgreement then picks it only
     * because it selects the highest id.
     */
    public AgreementRow publishAgreement(long tenantId, String version, String title, String body) {
        AgreementRow a = new AgreementRow();
        a.setTenantId(tenantId);
        a.setLocationCode("");
        a.setVersion(version);
        a.setTitle(title);
        a.setBody(body);
        a.setEnabled(1);
        a.setPublishedAt(LocalDateTime.now());
        agreements.insert(a);
        return a;
    }

    public List<SensitiveWordRow> listWords(long tenantId, String keyword) {
        var qw = new LambdaQueryWrapper<SensitiveWordRow>()
                .eq(SensitiveWordRow::getTenantId, tenantId)
                .orderByDesc(SensitiveWordRow::getId);
        // A non-blank keyword adds a LIKE filter on the word; null or blank lists every word of
        // the tenant, newest id first.
        if (keyword != null && !keyword.isBlank()) qw.like(SensitiveWordRow::getWord, keyword);
        return words.selectList(qw);
    }

    public SensitiveWordRow addWord(long tenantId, String word, String category, String level, String operator) {
        if (word == null || word.isBlank()) throw new BizException(1001, "word 必填");
        // Level is normalized: only REVIEW, ignoring case, stays REVIEW; anything else, null
        // included, becomes BLOCK.
        String lv = "REVIEW".equalsIgnoreCase(level) ? "REVIEW" : "BLOCK";
        // The duplicate lookup uses the trimmed word with exact equality within the tenant, so "
        // foo " finds an existing "foo".
        SensitiveWordRow exist = words.selectOne(new LambdaQueryWrapper<SensitiveWordRow>()
                .eq(SensitiveWordRow::getTenantId, tenantId)
                .eq(SensitiveWordRow::getWord, word.trim())
                .last("LIMIT 1"));
        // An existing row is re-enabled and gets the new level and category, while createdBy and
        // createdAt keep their first values; operator is not used on this path.
        if (exist != null) {
            exist.setLevel(lv); exist.setCategory(category); exist.setEnabled(1);
            words.updateById(exist);
            return exist;
        }
        SensitiveWordRow r = new SensitiveWordRow();
        r.setTenantId(tenantId);
        r.setLocationCode("");
        r.setWord(word.trim());
        r.setCategory(category);
        r.setLevel(lv);
        r.setEnabled(1);
        r.setCreatedBy(operator);
        r.setCreatedAt(LocalDateTime.now());
        words.insert(r);
        return r;
    }

    public void removeWord(long tenantId, long id) {
        // The tenant filter means an id belonging to another tenant deletes nothing, and an
        // unknown id is silently ignored.
        words.delete(new LambdaQueryWrapper<SensitiveWordRow>()
                .eq(SensitiveWordRow::getTenantId, tenantId)
                .eq(SensitiveWordRow::getId, id));
    }

    public ComplianceReportRow report(long tenantId, long userId, String taskNo, String reason) {
        // Only the reason is required; taskNo may be null or blank.
        if (reason == null || reason.isBlank()) throw new BizException(1001, "举报原因必填");
        ComplianceReportRow r = new ComplianceReportRow();
        r.setTenantId(tenantId);
        r.setLocationCode("");
        r.setUserId(userId);
        r.setTaskNo(taskNo);
        r.setReason(reason);
        r.setStatus("OPEN");
        r.setCreatedAt(LocalDateTime.now());
        reports.insert(r);
        // The report is also logged with kind and action REPORT, the reason as detail (cut to 480
        // characters there) and operator "user:" plus the id, e.g. "user:42".
        log(tenantId, userId, null, null, "REPORT", null, "REPORT", reason, "user:" + userId);
        return r;
    }

    public List<ComplianceReportRow> listReports(long tenantId, String status) {
        var qw = new LambdaQueryWrapper<ComplianceReportRow>()
                .eq(ComplianceReportRow::getTenantId, tenantId)
                .orderByDesc(ComplianceReportRow::getId);
        // Status is matched exactly; null or blank lists every report of the tenant.
        if (status != null && !status.isBlank()) qw.eq(ComplianceReportRow::getStatus, status);
        return reports.selectList(qw);
    }

    public List<ComplianceLogRow> recentLogs(long tenantId, int limit) {
        // The limit is clamped to the range 1 to 200: 0 or a negative value yields 1, 500 yields
        // 200, 50 stays 50.
        return logs.selectList(new LambdaQueryWrapper<ComplianceLogRow>()
                .eq(ComplianceLogRow::getTenantId, tenantId)
                .orderByDesc(ComplianceLogRow::getId)
                .last("LIMIT " + Math.max(1, Math.min(limit, 200))));
    }
}

/*
 * Runs a tenant-scoped AI content pipeline. Versioned workflow DAGs are saved and published, and a
 * task expands one DAG into per-node run rows. runEngine then advances those rows in DAG order
 * until a node waits for a provider poll, waits for human review, fails, or all nodes finish.
 * decide, pollRunningNodes, failGenerate and the rewind/replace methods all re-enter runEngine,
 * which resumes at the first node whose latest attempt is still PENDING. Most public methods first
 * pass requireFeature. Provider keys, storage keys and settings are stored encrypted with credKey
 * and are only returned masked or as a configured flag.
 */
package com.telnelin.aicontent.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnelin.aicontent.entity.AgreementRow;
import com.telnelin.aicontent.entity.ComplianceLogRow;
import com.telnelin.aicontent.entity.ComplianceReportRow;
import com.telnelin.aicontent.entity.NodeRunRow;
import com.telnelin.aicontent.entity.NotifyRow;
import com.telnelin.aicontent.entity.ProviderConfRow;
import com.telnelin.aicontent.entity.ReviewRow;
import com.telnelin.aicontent.entity.SensitiveWordRow;
import com.telnelin.aicontent.entity.SettingRow;
import com.telnelin.aicontent.entity.StorageConfRow;
import com.telnelin.aicontent.entity.TaskRow;
import com.telnelin.aicontent.entity.UsageRow;
import com.telnelin.aicontent.entity.UserRow;
import com.telnelin.aicontent.entity.WorkflowDef;
import com.telnelin.aicontent.mapper.AgreementMapper;
import com.telnelin.aicontent.mapper.ComplianceLogMapper;
import com.telnelin.aicontent.mapper.ComplianceReportMapper;
import com.telnelin.aicontent.mapper.NodeRunMapper;
import com.telnelin.aicontent.mapper.NotifyMapper;
import com.telnelin.aicontent.mapper.ProviderConfMapper;
import com.telnelin.aicontent.mapper.ReviewMapper;
import com.telnelin.aicontent.mapper.SensitiveWordMapper;
import com.telnelin.aicontent.mapper.SettingMapper;
import com.telnelin.aicontent.mapper.StorageConfMapper;
import com.telnelin.aicontent.mapper.TaskMapper;
import com.telnelin.aicontent.mapper.UsageMapper;
import com.telnelin.aicontent.mapper.UserMapper;
import com.telnelin.aicontent.mapper.WorkflowDefMapper;
import com.telnelin.aicontent.port.AuthPort;
import com.telnelin.aicontent.port.LicensePort;
import com.telnelin.aicontent.port.ProviderPort;
import com.telnelin.aicontent.port.StoragePort;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.aicontent.support.CryptoUtil;
import com.telnelin.aicontent.support.Ids;
import com.telnelin.aicontent.support.OpenAiChat;
import com.telnelin.aicontent.support.RecommendedWorkflows;
import com.telnelin.aicontent.support.ShareLinkParser;
import com.telnelin.aicontent.support.ZhLabels;
import com.telnelin.common.support.BizException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI 内容服务：工作流定义、任务推进、人工审核、接口与存储配置。
 *
 * 边界：
 *   - 所有读写都带 tenantId 条件；用户归属走 authPort.currentUserId()。
 *   - 配置存储按 (tenantId, owner_type, owner_id) 隔离：租户(ADMIN) 一套共用，
 *     员工各自独立；对话接口固定走 TENANT 级别共享。
 *   - 业务异常一律抛 BizException。
 *
 * 授权闸门：
 *   - 对外方法进入时 requireFeature(...)，功能未授权抛 BizException(6026)；实例锁定抛 BizException(6012)。
 *   - 配置接口 / 发布口径等租户特权动作需 config.tenant 权限：authPort.has("config.tenant")。
 */
@Service
@RequiredArgsConstructor
public class AiContentService {

    private static final Logger log = LoggerFactory.getLogger(AiContentService.class);

    /**
     * One shared mapper used only for readTree parsing of DAG and params JSON; parsing through a
     * configured ObjectMapper is thread-safe, so the static instance is shared across requests.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** 上传接受的扩展名。 */
    private static final Set<String> OK_EXT = Set.of(
            "mp4", "mov", "mp3", "wav", "aac", "m4a", "flac",
            "jpg", "jpeg", "png", "webp", "gif");

    /** 能力位列表。 */
    public static final List<String> FEATURES = List.of("AI_WORKFLOW", "AI_VIDEO_GEN", "AI_APPROVAL");

    private final WorkflowDefMapper workflows;
    private final TaskMapper tasks;
    private final NodeRunMapper nodeRuns;
    private final ReviewMapper reviews;
    private final ProviderConfMapper providers;
    private final StorageConfMapper storages;
    private final NotifyMapper notifies;
    private final UsageMapper usages;
    private final SettingMapper settings;
    private final UserMapper users;
    private final SensitiveWordMapper words;
    private final AgreementMapper agreements;
    private final ComplianceLogMapper complianceLogs;
    private final ComplianceReportMapper complianceReports;
    /**
     * Source of the tenant id, instance usability and feature bits; tenant() asks it on every call
     * rather than caching the id.
     */
    private final LicensePort licensePort;
    /**
     * Submits and polls generation per provider code and checks that a code is configured for a
     * tenant and user before a task is created.
     */
    private final ProviderGateway gateway;
    private final StorageGateway storageGateway;
    private final AuthPort authPort;
    private final ComplianceService compliance;
    private final ShareLinkParser shareLinks;
    private final OpenAiChat chats;

    /**
     * The same key encrypts and decrypts provider keys, storage ak/sk and setting values; when
     * decrypt throws, readPlain and publishSettings fall back to an empty string and askChat
     * reports an invalid key.
     */
    @Value("${telnelin.aicontent.cred-key:CHANGE_ME_CRED_KEY}")
    private String credKey;
    /**
     * Used twice: as the attempt ceiling in failGenerate (with 3, attempts 1 and 2 get a retry row
     * and a failing attempt 3 fails the task) and as the minimum poll count before a poll
     * exception can fail a node.
     */
    @Value("${telnelin.aicontent.max-attempt:3}")
    private int maxAttempt;
    /**
     * Used when a DAG node or run row names no provider, and reported by effectiveConfig as the
     * active default.
     */
    @Value("${telnelin.aicontent.default-provider:STUB}")
    private String defaultProvider;
    /** 生成轮询最大次数 */
    @Value("${telnelin.aicontent.poll-max-count:60}")
    private int pollMaxCount;
    /** 生成轮询总超时（分钟） */
    @Value("${telnelin.aicontent.poll-timeout-minutes:30}")
    private int pollTimeoutMinutes;

    // =====================================================================
    // 授权闸门
    // =====================================================================

    /** 当前登录用户 id（走 AuthPort 端口）。 */
    private long uid() { return authPort.currentUserId(); }
    /** 租户(ADMIN)=第三方客户公用一套；员工=各自独立。统一用它分配配置归属。 */
    private boolean isTenant() { return "ADMIN".equals(authPort.currentRole()); }
    /** 归属类型：租户=TENANT，员工=USER。 */
    private String ownerType() { return isTenant() ? "TENANT" : "USER"; }
    /** 归属 id：租户=0（全租户共用），员工=自己 uid（各自独立）。 */
    private long ownerId() { return isTenant() ? 0L : uid(); }

    /**
     * Instance lock check; a null or blank lock reason is replaced by a fixed message so the 6012
     * error always carries text.
     */
    public void requireUsable() {
        if (!licensePort.instanceUsable()) {
            String reason = licensePort.lockReason();
            throw new BizException(6012, reason == null || reason.isBlank() ? "实例已停用（授权锁定）" : reason);
        }
    }

    /** 业务闸门：实例可用 + 该功能能力位生效。授权失效 6012；功能未授权 6026。 */
    public void requireFeature(String featureCode) {
        // Usability is checked before the feature bit, so a locked instance reports 6012 even when
        // the feature is also inactive.
        requireUsable();
        if (!licensePort.featureActive(featureCode)) {
            throw new BizException(6026, "功能未授权：" + ZhLabels.feature(featureCode));
        }
    }

    /**
     * Keeps the declared FEATURES order and includes only bits the license reports active; it does
     * not itself call requireUsable.
     */
    public List<String> activeFeatures() {
        List<String> out = new ArrayList<>();
        for (String f : FEATURES) if (licensePort.featureActive(f)) out.add(f);
        return out;
    }

    /**
     * Every mapper query in this class that filters by tenant goes through this call, so the
     * tenant comes from the license port, never from request input.
     */
    private long tenant() { return licensePort.tenantId(); }

    // =====================================================================
    // 工作流定义（创作者）
    // =====================================================================

    @Transactional
    public Map<String, Object> saveWorkflow(String code, String name, String dagJson) {
        // Gate first, then required fields; a blank name is allowed and later falls back to the
        // code.
        requireFeature("AI_WORKFLOW");
        if (code == null || code.isBlank() || dagJson == null || dagJson.isBlank()) {
            throw new BizException(1001, "code/dagJson 必填");
        }
        // Validation runs before the version lookup, so a malformed DAG throws 1001 without
        // reserving a version number.
        validateDag(dagJson);
        // 自动 +1 版本（同 code 同归属维护一份版本历史）
        WorkflowDef exist = latestOwnVersion(code);
        // Each save inserts a new row instead of updating one: with an existing version 2 under
        // the same code and owner, this inserts version 3 as DRAFT.
        WorkflowDef def = new WorkflowDef();
        def.setTenantId(tenant());
        def.setLocationCode("");
        // An ADMIN saves under owner 0, which listWorkflows and requireDef treat as a tenant
        // template; any other role saves under its own uid.
        def.setUserId(ownerId());
        def.setCode(code);
        def.setName(name == null || name.isBlank() ? code : name);
        def.setDagJson(dagJson);
        // The version counts per code and owner, so an employee's first save of a code that also
        // exists as a tenant template still starts at 1.
        def.setVersion(exist == null ? 1 : exist.getVersion() + 1);
        def.setStatus("DRAFT");
        def.setCreatedAt(LocalDateTime.now());
        def.setUpdatedAt(LocalDateTime.now());
        workflows.insert(def);
        return Map.of("id", def.getId(), "code", code, "version", def.getVersion(), "status", def.getStatus());
    }

    @Transactional
    public Map<String, Object> publishWorkflow(String code, Integer version) {
        requireFeature("AI_WORKFLOW");
        // With no version given, the highest own version (draft or not) is chosen; if none exists,
        // version stays null and requireDef looks for the latest PUBLISHED version instead.
        if (version == null) {
            // 不指定版本 = 发布最新保存的一版（含草稿）
            WorkflowDef last = latestOwnVersion(code);
            if (last != null) version = last.getVersion();
        }
        // requireDef searches the caller's own uid first and then the tenant template, so the row
        // marked PUBLISHED may be either of them.
        WorkflowDef def = requireDef(code, version);
        def.setStatus("PUBLISHED");
        def.setUpdatedAt(LocalDateTime.now());
        workflows.updateById(def);
        return Map.of("code", code, "version", def.getVersion(), "status", "PUBLISHED");
    }

    /** 当前归属下该 code 版本号最大的一版（含草稿）；没有返回 null。 */
    private WorkflowDef latestOwnVersion(String code) {
        // Orders by version descending and keeps one row, so status is ignored and the newest
        // draft wins over an older published version.
        return workflows.selectOne(new LambdaQueryWrapper<WorkflowDef>()
                .eq(WorkflowDef::getTenantId, tenant())
                .eq(WorkflowDef::getCode, code)
                .eq(WorkflowDef::getUserId, ownerId())
                .orderByDesc(WorkflowDef::getVersion).last("LIMIT 1"));
    }

    public Map<String, Object> listWorkflows(int page, int pageSize) {
        requireFeature("AI_WORKFLOW");
        // Presets are inserted on every listing call for codes the tenant lacks, so a fresh or
        // reset tenant sees them on its first list.
        seedRecommended();
        // 可见：自己的 + 租户共用模板（user_id=0）
        Page<WorkflowDef> p = workflows.selectPage(new Page<>(Math.max(page, 1), Math.max(pageSize, 1)),
                new LambdaQueryWrapper<WorkflowDef>()
                        .eq(WorkflowDef::getTenantId, tenant())
                        .and(w -> w.eq(WorkflowDef::getUserId, uid()).or().eq(WorkflowDef::getUserId, 0L))
                        .orderByDesc(WorkflowDef::getId));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (WorkflowDef d : p.getRecords()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("code", d.getCode());
            row.put("name", d.getName());
            row.put("version", d.getVersion());
            row.put("status", d.getStatus());
            // Owner 0 marks a tenant-wide template; any other user id, or a null one, is reported
            // as the caller's own.
            row.put("scope", d.getUserId() != null && d.getUserId() == 0L ? "TENANT" : "USER");
            // 回传完整 DAG 及是否含人工审核节点。
            row.put("dagJson", d.getDagJson() == null ? "" : d.getDagJson());
            // These four derived fields each re-read the DAG JSON; reviewRequiredOf returns false
            // on any parse failure, so one bad DAG does not break the page.
            row.put("reviewRequired", reviewRequiredOf(d.getDagJson()));
            // 「套路」描述随 DAG 一起走，客户端拿到即可在列表里直接展示"推荐在什么场景用"。
            row.put("scene", RecommendedWorkflows.sceneOf(d.getDagJson()));
            row.put("hint", RecommendedWorkflows.hintOf(d.getDagJson()));
            // 是否需要先上传素材
            row.put("needUpload", RecommendedWorkflows.needUploadOf(d.getDagJson()));
            rows.add(row);
        }
        return Map.of("total", p.getTotal(), "records", rows);
    }

    /**
     * With an explicit version, the status is not checked, so drafts can be fetched by number;
     * without one, only the newest PUBLISHED version qualifies. The caller's own rows are tried
     * before the tenant template.
     */
    private WorkflowDef requireDef(String code, Integer version) {
        // 优先找自己的；找不到再退到租户模板（员工可触发租户预设）。
        LambdaQueryWrapper<WorkflowDef> qw = new LambdaQueryWrapper<WorkflowDef>()
                .eq(WorkflowDef::getTenantId, tenant())
                .eq(WorkflowDef::getCode, code)
                .eq(WorkflowDef::getUserId, uid());
        if (version != null) qw.eq(WorkflowDef::getVersion, version);
        else qw.eq(WorkflowDef::getStatus, "PUBLISHED").orderByDesc(WorkflowDef::getVersion).last("LIMIT 1");
        WorkflowDef def = workflows.selectOne(qw);
        // The template fallback runs only for a positive uid; when uid is 0 the first query
        // already targeted owner 0, so a second query would repeat it.
        if (def == null && uid() > 0L) {
            LambdaQueryWrapper<WorkflowDef> tpl = new LambdaQueryWrapper<WorkflowDef>()
                    .eq(WorkflowDef::getTenantId, tenant())
                    .eq(WorkflowDef::getCode, code)
                    .eq(WorkflowDef::getUserId, 0L);
            if (version != null) tpl.eq(WorkflowDef::getVersion, version);
            else tpl.eq(WorkflowDef::getStatus, "PUBLISHED").orderByDesc(WorkflowDef::getVersion).last("LIMIT 1");
            def = workflows.selectOne(tpl);
        }
        if (def == null) throw new BizException(AiErrorCodes.WORKFLOW_NOT_FOUND, "工作流不存在或未发布：" + code);
        return def;
    }

    /**
     * 推荐套路种子：租户下该 code 不存在时，以 TENANT（user_id=0）+ 已发布落库；已存在则跳过。
     */
    private void seedRecommended() {
        for (RecommendedWorkflows.Preset preset : RecommendedWorkflows.all()) {
            // The count ignores owner and status, so any row with the preset's code, even an
            // employee's draft, stops that preset from being seeded.
            Long n = workflows.selectCount(new LambdaQueryWrapper<WorkflowDef>()
                    .eq(WorkflowDef::getTenantId, tenant())
                    .eq(WorkflowDef::getCode, preset.code()));
            // A null count is treated like zero and the preset is inserted.
            if (n != null && n > 0) continue;
            WorkflowDef def = new WorkflowDef();
            def.setTenantId(tenant());
            def.setLocationCode("");
            def.setUserId(0L);
            def.setCode(preset.code());
            def.setName(preset.name());
            def.setDagJson(preset.dagJson());
            def.setVersion(1);
            def.setStatus("PUBLISHED");
            def.setCreatedAt(LocalDateTime.now());
            def.setUpdatedAt(LocalDateTime.now());
            workflows.insert(def);
        }
    }

    /**
     * 工作流是否含 reviewRequired=true 的 REVIEW 节点。
     */
    private static boolean reviewRequiredOf(String dagJson) {
        // Returns true only for a node with type REVIEW and a boolean reviewRequired true; a
        // missing nodes array, a non-REVIEW node or unparsable JSON all give false.
        if (dagJson == null || dagJson.isBlank()) return false;
        try {
            JsonNode nodes = JSON.readTree(dagJson).path("nodes");
            if (!nodes.isArray()) return false;
            for (JsonNode n : nodes) {
                if ("REVIEW".equals(n.path("type").asText()) && n.path("reviewRequired").asBoolean(false)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // DAG 解析失败按"未配置"处理，不影响主流程
        }
        return false;
    }

    /** 校验 DAG JSON：必须有 nodes 数组、type 在白名单。 */
    private void validateDag(String dagJson) {
        try {
            JsonNode root = JSON.readTree(dagJson);
            JsonNode nodes = root.path("nodes");
            // A missing nodes field, a non-array or an empty array all reject the DAG, so
            // runEngine never receives a definition with zero steps from a save.
            if (!nodes.isArray() || nodes.isEmpty()) throw new BizException(1001, "工作流没有步骤");
            for (JsonNode n : nodes) {
                String type = n.path("type").asText("");
                if (!Set.of("UPLOAD", "AI_GENERATE", "REVIEW").contains(type)) {
                    throw new BizException(1001, "不支持的步骤：" + ZhLabels.node(type));
                }
                // Node codes key the run rows and every lookup by nodeCode, so a blank code is
                // rejected here.
                if (n.path("code").asText("").isBlank()) throw new BizException(1001, "步骤缺少编号");
            }
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(1001, "工作流格式不对");
        }
    }

    // =====================================================================
    // 任务下单 + 推进引擎
    // =====================================================================

    /**
     * 创建工作流任务（幂等键保护），建完即同步推进节点；遇审核节点停在 WAITING_REVIEW，等 decide() 决议。
     *
     * lane：成片通道（VIDEO / IMAGE / ARTICLE），按该通道的厂家收费(VENDOR)/租赁部署(LEASE)口径取模型入口；
     * 不传 lane 时用节点自带 provider。
     */
    @Transactional
    public Map<String, Object> createTask(String workflowCode, Integer workflowVersion,
                                          String idemKey, String inputKey, String prompt,
                                          String lane, String reference) {
        // Order matters: feature gate, then signed agreement, then prompt assembly, lane
        // resolution, file-type check and the idempotency lookup, all before the workflow is
        // resolved or anything is inserted.
        requireFeature("AI_WORKFLOW");
        // 事前合规：需已签协议。
        compliance.requireAgreed(tenant(), uid());
        // 对标链接原文拼进提示词，让模型按你给的那条视频的内容与风格去创作。
        if (reference != null && !reference.isBlank()) {
            // The reference is appended on its own line to the caller's prompt: prompt "cats" with
            // reference " link " becomes "cats", a newline, then the label and "link".
            prompt = (prompt == null ? "" : prompt) + "\n对标：" + reference.trim();
        }
        // Null when no lane is given; otherwise a LANE_<kind>_<VENDOR|LEASE> code chosen from the
        // tenant's gen.<kind> setting.
        String laneProvider = laneProvider(lane);
        // 输入必须是受支持的素材类型
        if (inputKey != null && !inputKey.isBlank() && !extAllowed(inputKey)) {
            throw new BizException(AiErrorCodes.FILE_TYPE_UNSUPPORTED, "不支持的文件类型：" + inputKey);
        }
        // 幂等：同一用户同一 idemKey 已存在 → 直接返回原任务
        if (idemKey != null && !idemKey.isBlank()) {
            // The idempotency key is scoped to tenant and user, so two users may reuse the same
            // key without colliding.
            TaskRow same = tasks.selectOne(new LambdaQueryWrapper<TaskRow>()
                    .eq(TaskRow::getTenantId, tenant())
                    .eq(TaskRow::getUserId, uid())
                    .eq(TaskRow::getIdemKey, idemKey)
                    .last("LIMIT 1"));
            // A replay returns the stored task unchanged even if the workflow, prompt or input
            // differ, and it returns before the compliance check and the provider checks run.
            if (same != null) return Map.of("taskNo", same.getTaskNo(), "status", same.getStatus(), "idempotent", true);
        }
        // Resolved after the idempotency check, so a replay works even if the workflow was later
        // removed.
        WorkflowDef def = requireDef(workflowCode, workflowVersion);
        // 关键词拦截：命中禁用词直接拒绝建任务；命中待审词记合规日志后继续建任务。
        StringBuilder allPrompts = new StringBuilder(prompt == null ? "" : prompt);
        // The compliance text is the caller's prompt plus each AI_GENERATE node's built-in prompt,
        // joined by single spaces, so banned words in the template itself also block the task.
        for (JsonNode n : readNodes(def.getDagJson())) {
            if ("AI_GENERATE".equals(n.path("type").asText())) allPrompts.append(' ').append(n.path("prompt").asText(""));
        }
        ComplianceService.CheckResult cc = compliance.check(tenant(), allPrompts.toString());
        // BLOCK writes a PROMPT_BLOCK compliance log and then throws CONTENT_BLOCKED, listing the
        // matched words.
        if ("BLOCK".equals(cc.action())) {
            compliance.log(tenant(), uid(), null, null, "PROMPT_BLOCK", cc.hits(), "BLOCK", "提示词命中违禁词，已拒绝建任务", authPort.currentName());
            throw new BizException(AiErrorCodes.CONTENT_BLOCKED, "内容违规被拦截：命中违禁词 " + String.join("、", cc.hits()));
        }
        // REVIEW only logs and lets creation continue; it does not by itself route the task to a
        // review node.
        if ("REVIEW".equals(cc.action())) {
            compliance.log(tenant(), uid(), null, null, "PROMPT_REVIEW", cc.hits(), "REVIEW", "提示词命中待审词，转人工审核", authPort.currentName());
        }

        // 提交前就确认每段生成会用到的模型入口已配，免得建了任务生成时才失败。
        // 单通道下按 lane 取厂家/租赁口径，错提示同样按口径指给用户。
        for (JsonNode n : readNodes(def.getDagJson())) {
            if ("AI_GENERATE".equals(n.path("type").asText())) {
                // With a lane, every generate node is checked against the same lane code; without
                // one, each node's own provider or the default.
                String code = laneProvider != null ? laneProvider : providerOf(n);
                try {
                    gateway.requireConfigured(code, tenant(), uid());
                } catch (BizException e) {
                    // Only a missing-config error under a lane is reworded to name the action and
                    // source; every other error is rethrown as is.
                    if (e.getCode() == AiErrorCodes.PROVIDER_NOT_CONFIGURED && laneProvider != null) {
                        throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, laneMiss(laneProvider));
                    }
                    throw e;
                }
            }
        }

        // The task starts PENDING with attempt rows yet to exist; currentNode is left unset until
        // runEngine stops at a node.
        TaskRow task = new TaskRow();
        task.setTenantId(tenant());
        task.setLocationCode("");
        task.setUserId(uid());
        task.setTaskNo(Ids.taskNo());
        task.setWorkflowDefId(def.getId());
        task.setWorkflowVersion(def.getVersion());
        task.setStatus("PENDING");
        task.setIdemKey(idemKey);
        task.setCreatedBy("system");
        task.setCreatedAt(LocalDateTime.now());
        task.setUpdatedAt(LocalDateTime.now());
        tasks.insert(task);

        // 把 DAG 节点展开为 NODE_RUN（PENDING），各节点都带本次上传的 inputKey。
        for (JsonNode n : readNodes(def.getDagJson())) {
            // One PENDING attempt-1 row per DAG node, each carrying the same inputKey; a node with
            // no provider field stores a null provider code.
            NodeRunRow row = new NodeRunRow();
            row.setTenantId(tenant());
            row.setLocationCode("");
            row.setUserId(uid());
            row.setTaskId(task.getId());
            row.setNodeCode(n.path("code").asText());
            row.setNodeType(n.path("type").asText());
            row.setStatus("PENDING");
            row.setAttempt(1);
            // asText(null) keeps a missing provider null, which runEngine later replaces with
            // defaultProvider.
            row.setProviderCode(n.path("provider").asText(null));
            // 按成片通道锁定模型入口：一次动作只决定一条路，不在厂家/租赁之间来回试。
            if (laneProvider != null && "AI_GENERATE".equals(row.getNodeType())) {
                row.setProviderCode(laneProvider);
            }
            row.setInputKey(inputKey);
            row.setPollCount(0);
            // AI_GENERATE 节点优先用本次输入的 prompt，没填则用节点自带的 prompt。
            if ("AI_GENERATE".equals(row.getNodeType())) {
                // A non-blank request prompt goes to every AI_GENERATE node alike; only when it is
                // blank does each node use its own DAG prompt.
                String p = (prompt == null || prompt.isBlank())
                        ? n.path("prompt").asText("")
                        : prompt;
                row.setPromptText(p);
            }
            nodeRuns.insert(row);
        }
        // 同步推进节点，直到遇到等待轮询/审核/失败或全部完成。
        runEngine(task, def, inputKey);
        // Re-read so the returned status is the one persisted by runEngine, which may already be
        // SUCCEEDED, RUNNING, WAITING_REVIEW or FAILED.
        TaskRow fresh = tasks.selectById(task.getId());
        return Map.of("taskNo", fresh.getTaskNo(), "status", fresh.getStatus());
    }

    /** 节点自带 provider 优先；缺省用默认 provider。 */
    private String providerOf(JsonNode node) {
        // Used only for the pre-creation config check; runEngine applies the same default to a
        // blank provider code on the run row.
        String p = node.path("provider").asText("");
        return p.isBlank() ? defaultProvider : p;
    }

    /**
     * 推进一遍 task：
     *   按 DAG 顺序走节点；UPLOAD 节点直接落 inputKey；
     *   AI_GENERATE 调 provider：异步受理则停下等轮询，同步出片则转存并计量，配 watch=true 时停在 WAITING_REVIEW；
     *   REVIEW 节点 reviewRequired=true → WAITING_REVIEW；
     *   全部走完 → task=SUCCEEDED。
     */
    private void runEngine(TaskRow task, WorkflowDef def, String inputKey) {
        // Node order comes from the DAG array, not from run-row ids, so retry rows with larger ids
        // keep their place.
        List<JsonNode> nodes = readNodes(def.getDagJson());
        // 取 NODE_RUN 列表按 nodeCode 索引最新一条 attempt
        for (JsonNode n : nodes) {
            String nodeCode = n.path("code").asText();
            String type = n.path("type").asText();
            // Takes the highest attempt for the node code, so a PENDING retry row created by
            // failGenerate supersedes the FAILED attempt before it.
            NodeRunRow row = nodeRuns.selectOne(new LambdaQueryWrapper<NodeRunRow>()
                    .eq(NodeRunRow::getTenantId, tenant())
                    .eq(NodeRunRow::getTaskId, task.getId())
                    .eq(NodeRunRow::getNodeCode, nodeCode)
                    .orderByDesc(NodeRunRow::getAttempt)
                    .last("LIMIT 1"));
            // A DAG node without any run row is skipped rather than failing the task.
            if (row == null) continue;
            // Finished nodes are passed over, so calling runEngine again after a review, poll or
            // rewind resumes at the first unfinished node.
            if ("SUCCEEDED".equals(row.getStatus()) || "SKIPPED".equals(row.getStatus())) continue;
            if ("FAILED".equals(row.getStatus())) return;          // 链停在失败节点
            if ("WAITING_REVIEW".equals(row.getStatus())) return;  // 链停在审核节点
            if ("RUNNING".equals(row.getStatus())) return;         // 生成已受理、等轮询，链停在当前节点

            // The row is marked RUNNING and saved before the node's work, so a provider call that
            // throws something other than BizException leaves the row RUNNING without a
            // providerTaskId.
            row.setStatus("RUNNING");
            row.setStartedAt(LocalDateTime.now());
            nodeRuns.updateById(row);

            // UPLOAD nodes do no I/O: with a blank inputKey they record a fixed placeholder key,
            // otherwise the task's inputKey.
            if ("UPLOAD".equals(type)) {
                // 输入节点：用本次任务上传的 inputKey，多 UPLOAD 节点共享同一素材
                row.setOutputKey(inputKey == null || inputKey.isBlank() ? "stub/input/demo.mp4" : inputKey);
                row.setStatus("SUCCEEDED");
            } else if ("AI_GENERATE".equals(type)) {
                // The resolved provider is written back to the row so the poller and retry rows
                // query the same code.
                String provider = row.getProviderCode() == null || row.getProviderCode().isBlank()
                        ? defaultProvider : row.getProviderCode();
                row.setProviderCode(provider);
                String prompt = row.getPromptText() == null || row.getPromptText().isBlank()
                        ? n.path("prompt").asText("")
                        : row.getPromptText();
                // The input is passed as an image reference only when it is an http, https or data
                // URL; a plain object key sends null.
                String imageUrl = looksLikeUrl(inputKey) ? inputKey : null;
                // The start time feeds durationMs in usage only for synchronous results;
                // poll-completed results record no duration.
                long t0 = System.currentTimeMillis();
                ProviderPort.SubmitResult sr;
                try {
                    // duration is sent only when the DAG holds an integer; resolution and ratio
                    // are sent as null when blank.
                    sr = gateway.submit(provider, tenant(), row.getUserId() == null ? 0L : row.getUserId(),
                            row, prompt, imageUrl,
                            n.path("duration").isInt() ? n.path("duration").asInt() : null,
                            textOrNull(n, "resolution"), textOrNull(n, "ratio"));
                } catch (BizException e) {
                    // 提交阶段就失败 → 直接判失败
                    row.setStatus("FAILED");
                    // A submit error fails the node and the task at once, without the retry rows
                    // that failGenerate creates for poll-time failures.
                    row.setErrorMsg(e.getMessage());
                    row.setFinishedAt(LocalDateTime.now());
                    nodeRuns.updateById(row);
                    task.setStatus("FAILED");
                    task.setUpdatedAt(LocalDateTime.now());
                    task.setFinishedAt(LocalDateTime.now());
                    tasks.updateById(task);
                    log.warn("[aicontent] 生成提交失败 task={} node={} code={} msg={}",
                            task.getTaskNo(), nodeCode, e.getCode(), e.getMessage());
                    return;
                }
                // Stored for both outcomes; for an async job this id is what pollRunningNodes
                // requires before it will pick the row up.
                row.setProviderTaskId(sr.providerTaskId());
                if (!sr.done()) {
                    // 异步受理：进 RUNNING + providerTaskId，由轮询器定时查询，引擎退出等下次轮询。
                    row.setStatus("RUNNING");
                    // The poll counter restarts at 0 and the deadline is now plus
                    // pollTimeoutMinutes (30 by default), the two limits timeout() checks later.
                    row.setPollCount(0);
                    row.setPollDeadline(LocalDateTime.now().plusMinutes(pollTimeoutMinutes));
                    nodeRuns.updateById(row);
                    task.setStatus("RUNNING");
                    task.setCurrentNode(nodeCode);
                    task.setUpdatedAt(LocalDateTime.now());
                    tasks.updateById(task);
                    log.info("[aicontent] 生成已受理待轮询 task={} node={} provider={} providerTaskId={}",
                            task.getTaskNo(), nodeCode, provider, sr.providerTaskId());
                    return;
                }
                // 同步出片 → 转存并计量。
                finalizeGenerate(task, row, sr.outputUrl());
                // Storage transfer ran first, so outputKey already holds either the stored URL or
                // the provider URL when the row is marked SUCCEEDED.
                row.setStatus("SUCCEEDED");
                row.setFinishedAt(LocalDateTime.now());
                // Usage is written once per node run; writeUsage skips a node run that already has
                // a usage row.
                writeUsage(task, row, provider, sr.tokens(), System.currentTimeMillis() - t0);
                // 人工复核：AI_GENERATE 在 DAG 里配 watch=true → 暂停等人复核；没 watch 节点照常推进。
                if (n.path("watch").asBoolean(false)) {
                    // holdForWatch re-reads the DAG and sets WAITING_REVIEW on both row and task;
                    // its return value is not needed here because watch was already checked.
                    holdForWatch(task, row);
                    return;
                }
            } else if ("REVIEW".equals(type)) {
                // 人工审核节点：由人决议。
                boolean needReview = n.path("reviewRequired").asBoolean(false);
                // A REVIEW node without reviewRequired=true is marked SUCCEEDED at once and the
                // chain continues.
                if (needReview) {
                    row.setStatus("WAITING_REVIEW");
                    nodeRuns.updateById(row);
                    task.setStatus("WAITING_REVIEW");
                    task.setCurrentNode(nodeCode);
                    task.setUpdatedAt(LocalDateTime.now());
                    tasks.updateById(task);
                    // 推一条站内信兜底
                    NotifyRow notify = new NotifyRow();
                    // Besides the WAITING_REVIEW status, an UNREAD INBOX notification is stored
                    // for the task and node run.
                    notify.setTenantId(tenant());
                    notify.setLocationCode("");
                    notify.setTaskId(task.getId());
                    notify.setNodeRunId(row.getId());
                    notify.setKind("INBOX");
                    notify.setTitle("有内容待审核：" + ZhLabels.node(nodeCode));
                    notify.setBody("任务 " + task.getTaskNo() + " 的生成结果待审核");
                    notify.setStatus("UNREAD");
                    notify.setCreatedAt(LocalDateTime.now());
                    notifies.insert(notify);
                    return;
                }
                // A REVIEW node that needs no review is completed here and saved by the shared
                // finish below.
                row.setStatus("SUCCEEDED");
            }
            // Shared finish for UPLOAD, synchronous AI_GENERATE without watch, and auto-passed
            // REVIEW nodes.
            row.setFinishedAt(LocalDateTime.now());
            nodeRuns.updateById(row);
        }
        // 全部节点走完 → 任务成功。
        task.setStatus("SUCCEEDED");
        // Reached only when no node stopped the loop; an empty node list therefore completes the
        // task immediately.
        task.setUpdatedAt(LocalDateTime.now());
        task.setFinishedAt(LocalDateTime.now());
        tasks.updateById(task);
    }

    /**
     * Looks up by task number inside the tenant and then applies requireTaskAccess, so another
     * employee's task needs task.view.all.
     */
    public Map<String, Object> detailTask(String taskNo) {
        requireFeature("AI_WORKFLOW");
        TaskRow task = tasks.selectOne(new LambdaQueryWrapper<TaskRow>()
                .eq(TaskRow::getTenantId, tenant())
                .eq(TaskRow::getTaskNo, taskNo)
                .last("LIMIT 1"));
        if (task == null) throw new BizException(AiErrorCodes.WORKFLOW_NOT_FOUND, "任务不存在：" + taskNo);
        requireTaskAccess(task);
        // 下架联动：下架后，登录用户拿不到成品输出地址。
        boolean takenDown = task.getTakedown() != null && task.getTakedown() == 1;
        // The result is a mutable LinkedHashMap; reviewDetail depends on that when it adds
        // nodeCode.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("taskNo", task.getTaskNo());
        out.put("status", task.getStatus());
        out.put("takedown", takenDown);
        out.put("published", task.getPublished() != null && task.getPublished() == 1);
        out.put("currentNode", task.getCurrentNode());
        out.put("workflowVersion", task.getWorkflowVersion());
        // Lists every attempt row in id order, so failed attempts appear alongside their retries.
        List<NodeRunRow> rows = nodeRuns.selectList(new LambdaQueryWrapper<NodeRunRow>()
                .eq(NodeRunRow::getTenantId, tenant())
                .eq(NodeRunRow::getTaskId, task.getId())
                .orderByAsc(NodeRunRow::getId));
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (NodeRunRow r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeCode", r.getNodeCode());
            m.put("nodeType", r.getNodeType());
            m.put("status", r.getStatus());
            m.put("attempt", r.getAttempt());
            m.put("providerCode", r.getProviderCode());
            m.put("providerTaskId", r.getProviderTaskId());
            m.put("pollCount", r.getPollCount());
            // After a takedown, output keys are withheld from callers with a positive uid; a
            // caller whose uid is 0 still receives them.
            m.put("outputKey", takenDown && uid() > 0 ? null : r.getOutputKey());
            m.put("errorMsg", r.getErrorMsg());
            m.put("promptText", r.getPromptText());
            nodes.add(m);
        }
        out.put("nodes", nodes);
        // Only one usage row is reported even when several generate nodes each wrote their own.
        UsageRow usage = usages.selectOne(new LambdaQueryWrapper<UsageRow>()
                .eq(UsageRow::getTenantId, tenant())
                .eq(UsageRow::getTaskId, task.getId())
                .last("LIMIT 1"));
        // 轮询完成的计量没有 durationMs，值可能为空，不能用 Map.of。
        Map<String, Object> usageMap = null;
        if (usage != null) {
            usageMap = new LinkedHashMap<>();
            usageMap.put("providerCode", usage.getProviderCode());
            usageMap.put("costCent", usage.getCostCent());
            usageMap.put("durationMs", usage.getDurationMs());
        }
        out.put("usage", usageMap);
        return out;
    }

    public Map<String, Object> listTasks(int page, int pageSize, String status) {
        requireFeature("AI_WORKFLOW");
        // Always limited to the caller's own tasks, even for holders of task.view.all; an optional
        // exact status filter narrows it further.
        LambdaQueryWrapper<TaskRow> qw = new LambdaQueryWrapper<TaskRow>()
                .eq(TaskRow::getTenantId, tenant())
                .eq(TaskRow::getUserId, uid());
        if (status != null && !status.isBlank()) qw.eq(TaskRow::getStatus, status);
        qw.orderByDesc(TaskRow::getId);
        Page<TaskRow> p = tasks.selectPage(new Page<>(Math.max(page, 1), Math.max(pageSize, 1)), qw);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (TaskRow t : p.getRecords()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("taskNo", t.getTaskNo());
            m.put("status", t.getStatus());
            m.put("currentNode", t.getCurrentNode());
            m.put("published", t.getPublished() != null && t.getPublished() == 1);
            // 带上首个 AI_GENERATE 节点的 prompt，便于按条还原参数。
            NodeRunRow gen = nodeRuns.selectOne(new LambdaQueryWrapper<NodeRunRow>()
                    .eq(NodeRunRow::getTenantId, tenant())
                    .eq(NodeRunRow::getTaskId, t.getId())
                    .eq(NodeRunRow::getNodeType, "AI_GENERATE")
                    .orderByAsc(NodeRunRow::getId)
                    .last("LIMIT 1"));
            // The prompt comes from the lowest-id AI_GENERATE row, with one extra query per listed
            // task; a missing row or prompt gives an empty string.
            m.put("prompt", gen == null || gen.getPromptText() == null ? "" : gen.getPromptText());
            rows.add(m);
        }
        return Map.of("total", p.getTotal(), "records", rows);
    }

    // =====================================================================
    // 人工审核
    // =====================================================================

    /** 待审核节点清单（无 task.view.all 只看自己的；有则看整租户）。 */
    public Map<String, Object> reviewTodo(int page, int pageSize) {
        // Needs both the approval feature and the task.review permission before any query runs.
        requireFeature("AI_APPROVAL");
        requirePermission("task.review");
        // task.view.all widens the list from the caller's own node runs to all WAITING_REVIEW runs
        // in the tenant.
        final boolean all = authPort.has("task.view.all");
        LambdaQueryWrapper<NodeRunRow> qw = new LambdaQueryWrapper<NodeRunRow>()
                .eq(NodeRunRow::getTenantId, tenant())
                .eq(NodeRunRow::getStatus, "WAITING_REVIEW");
        if (!all) qw.eq(NodeRunRow::getUserId, uid());
        Page<NodeRunRow> p = nodeRuns.selectPage(new Page<>(Math.max(page, 1), Math.max(pageSize, 1)),
                qw.orderByDesc(NodeRunRow::getId));
        List<Map<String, Object>> out = new ArrayList<>();
        for (NodeRunRow r : p.getRecords()) {
            // One task lookup per node run; a missing task yields a null taskNo instead of an
            // error.
            TaskRow t = tasks.selectById(r.getTaskId());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("taskNo", t == null ? null : t.getTaskNo());
            m.put("nodeCode", r.getNodeCode());
            m.put("outputKey", r.getOutputKey());
            m.put("status", r.getStatus());
            out.add(m);
        }
        return Map.of("total", p.getTotal(), "records", out);
    }

    public Map<String, Object> reviewDetail(String taskNo, String nodeCode) {
        requireFeature("AI_APPROVAL");
        // Goes through detailTask, so the AI_WORKFLOW feature and task access are required as well
        // as AI_APPROVAL.
        Map<String, Object> detail = detailTask(taskNo);
        detail.put("nodeCode", nodeCode);
        return detail;
    }

    /** 决议：PASS / REJECT。 */
    @Transactional
    public Map<String, Object> decide(String taskNo, String nodeCode, String decision, String comment) {
        // The decision and a comment for REJECT are validated before any database access.
        requireFeature("AI_APPROVAL");
        if (!Set.of("PASS", "REJECT").contains(decision)) {
            throw new BizException(1001, "decision 仅支持 PASS/REJECT");
        }
        if ("REJECT".equals(decision) && (comment == null || comment.isBlank())) {
            throw new BizException(1001, "驳回必须填写意见");
        }
        TaskRow task = tasks.selectOne(new LambdaQueryWrapper<TaskRow>()
                .eq(TaskRow::getTenantId, tenant())
                .eq(TaskRow::getTaskNo, taskNo)
                .last("LIMIT 1"));
        if (task == null) throw new BizException(AiErrorCodes.WORKFLOW_NOT_FOUND, "任务不存在：" + taskNo);
        requireTaskAccess(task);
        // 审自己的任务不需额外权限；审别人的需 task.review。
        boolean owner = task.getUserId() != null && task.getUserId() > 0 && task.getUserId() == uid();
        // The owner may decide on their own task without task.review; an owner id of 0 or null
        // never counts as owner, so such tasks always need the permission.
        if (!owner) requirePermission("task.review");
        // Targets the latest attempt for the node code, which is the row runEngine or holdForWatch
        // set to WAITING_REVIEW.
        NodeRunRow row = nodeRuns.selectOne(new LambdaQueryWrapper<NodeRunRow>()
                .eq(NodeRunRow::getTenantId, tenant())
                .eq(NodeRunRow::getTaskId, task.getId())
                .eq(NodeRunRow::getNodeCode, nodeCode)
                .orderByDesc(NodeRunRow::getAttempt)
                .last("LIMIT 1"));
        if (row == null) throw new BizException(AiErrorCodes.NODE_STATE, "节点不存在：" + nodeCode);
        // 幂等：同节点已完成审核 → 重复提交拒绝，避免多次续推/多条驳回。
        Long exists = reviews.selectCount(new LambdaQueryWrapper<ReviewRow>()
                .eq(ReviewRow::getTenantId, tenant())
                .eq(ReviewRow::getNodeRunId, row.getId()));
        // The review-exists check runs before the status check, so a second submission reports
        // REVIEW_ALREADY_DONE rather than a state error.
        if (exists != null && exists > 0) throw new BizException(AiErrorCodes.REVIEW_ALREADY_DONE, "该节点已审核，请勿重复提交");
        if (!"WAITING_REVIEW".equals(row.getStatus())) {
            throw new BizException(AiErrorCodes.NODE_STATE, "节点不在待审核状态：" + nodeCode);
        }

        // The review row records the task owner as userId and the deciding account separately, so
        // listReviews shows decisions made on the owner's tasks.
        ReviewRow review = new ReviewRow();
        review.setTenantId(tenant());
        review.setLocationCode("");
        review.setUserId(task.getUserId() == null ? 0L : task.getUserId());
        review.setTaskId(task.getId());
        review.setNodeRunId(row.getId());
        review.setReviewer(authPort.currentName());
        // A uid of 0 leaves reviewerUserId null while reviewer still holds the current name.
        review.setReviewerUserId(uid() > 0 ? uid() : null);
        review.setDecision(decision);
        review.setComment(comment);
        review.setDecidedAt(LocalDateTime.now());
        reviews.insert(review);

        // PASS keeps the node's existing output, so approving a watched generate node accepts that
        // result, and the engine moves on to the next node.
        if ("PASS".equals(decision)) {
            row.setStatus("SUCCEEDED");
            row.setFinishedAt(LocalDateTime.now());
            nodeRuns.updateById(row);
            // 继续推进下一节点
            task.setStatus("RUNNING");
            // currentNode stays on the approved node until runEngine stops at a later one.
            task.setCurrentNode(nodeCode);
            task.setUpdatedAt(LocalDateTime.now());
            tasks.updateById(task);
            // The definition is loaded by id, so the task keeps the exact version it was created
            // with even if newer versions are published.
            WorkflowDef def = workflows.selectById(task.getWorkflowDefId());
            runEngine(task, def, row.getInputKey());
        } else {
            // REJECT ends the task with the comment as error text and creates no retry; rework
            // goes through adjustNode or rejectToNode.
            row.setStatus("FAILED");
            row.setErrorMsg(comment);
            row.setFinishedAt(LocalDateTime.now());
            nodeRuns.updateById(row);
            task.setStatus("FAILED");
            task.setUpdatedAt(LocalDateTime.now());
            task.setFinishedAt(LocalDateTime.now());
            tasks.updateById(task);
        }
        // Re-read so the reply shows the status runEngine left after a PASS.
        TaskRow fresh = tasks.selectById(task.getId());
        return Map.of("taskNo", fresh.getTaskNo(), "status", fresh.getStatus(), "decision", decision);
    }

    public Map<String, Object> listReviews(int page, int pageSize) {
        requireFeature("AI_APPROVAL");
        // Filters on the review row's userId, which decide sets to the task owner, so this lists
        // reviews of the caller's tasks, not reviews the caller made.
        Page<ReviewRow> p = reviews.selectPage(new Page<>(Math.max(page, 1), Math.max(pageSize, 1)),
                new LambdaQueryWrapper<ReviewRow>()
                        .eq(ReviewRow::getTenantId, tenant())
                        .eq(ReviewRow::getUserId, uid())
                        .orderByDesc(ReviewRow::getId));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ReviewRow r : p.getRecords()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("taskId", r.getTaskId());
            m.put("nodeRunId", r.getNodeRunId());
            m.put("decision", r.getDecision());
            m.put("comment", r.getComment());
            m.put("decidedAt", r.getDecidedAt());
            rows.add(m);
        }
        return Map.of("total", p.getTotal(), "records", rows);
    }

    // =====================================================================
    // 配置接入（AI 接口 + 存储）
    // =====================================================================

    @Transactional
    public Map<String, Object> saveProvider(String providerCode, String apiKey,
                                            String baseUrl, String paramsJson) {
        // This uses the video-generation feature gate, unlike storage and settings, which use the
        // workflow gate.
        requireFeature("AI_VIDEO_GEN");
        // Only holders of config.tenant may save; the error text directs other users to the
        // desktop admin side.
        if (!authPort.has("config.tenant")) {
            throw new BizException(AiErrorCodes.NO_PERMISSION, "七牛和GPU请在电脑管理端配置");
        }
        // Both a provider code and a non-blank API key are required; baseUrl and params may be
        // null and overwrite stored values.
        if (providerCode == null || providerCode.isBlank() || apiKey == null || apiKey.isBlank()) {
            throw new BizException(1001, "请选择供应商并填写接口密钥");
        }
        // 租户(ADMIN)每个供应商一套（owner=TENANT,0）；员工各自独立（owner=USER,uid）。
        ProviderConfRow exist = providers.selectOne(new LambdaQueryWrapper<ProviderConfRow>()
                .eq(ProviderConfRow::getTenantId, tenant())
                .eq(ProviderConfRow::getOwnerType, ownerType())
                .eq(ProviderConfRow::getOwnerId, ownerId())
                .eq(ProviderConfRow::getProviderCode, providerCode)
                .last("LIMIT 1"));
        // Upsert keyed by tenant, owner type, owner id and provider code: an ADMIN writes the
        // shared (TENANT, 0) row, other roles their own (USER, uid) row.
        if (exist == null) {
            exist = new ProviderConfRow();
            exist.setTenantId(tenant());
            exist.setLocationCode("");
            exist.setProviderCode(providerCode);
            exist.setOwnerType(ownerType());
            exist.setOwnerId(ownerId());
        }
        // Only the encrypted key is stored, the row is re-enabled on each save, and the reply
        // carries a masked key.
        exist.setApiKeyEnc(CryptoUtil.encrypt(credKey, apiKey));
        exist.setBaseUrl(baseUrl);
        exist.setParamsJson(paramsJson);
        exist.setEnabled(1);
        exist.setUpdatedAt(LocalDateTime.now());
        // A row loaded from the table has an id, so a null id means the new row built above.
        if (exist.getId() == null) providers.insert(exist);
        else providers.updateById(exist);
        return Map.of("providerCode", providerCode, "apiKeyMasked", CryptoUtil.mask(apiKey));
    }


    // =====================================================================
    // 单电脑两通道：视频/图文/软文各配一套，"厂家收费"(VENDOR) 一条、"租赁部署"(LEASE) 一条。
    // 生成时按 gen.<kind> 口径取这一条，没配就直接提示，绝不在两条之间来回试。
    // 用同一 provider_conf 表、不同 provider_code 存，密钥加密入库。
    // =====================================================================

    /** 列出三类通道的厂家收费/租赁部署配置（只回显，不含密钥）。 */
    public Map<String, Object> laneCatalog() {
        // Requires both the video feature and config.tenant; only tenant-owned slots are read, and
        // key material is never returned.
        requireFeature("AI_VIDEO_GEN");
        requirePermission("config.tenant");
        List<String> kinds = List.of("IMAGE", "VIDEO", "ARTICLE");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String kind : kinds) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("kind", kind);
            // The active source is LEASE only when gen.<kind> decrypts to exactly LEASE; an unset
            // or unreadable setting shows VENDOR.
            row.put("active", "LEASE".equals(readPlain("gen." + kind.toLowerCase())) ? "LEASE" : "VENDOR");
            // Slot codes follow LANE_<kind>_<VENDOR|LEASE>, the same codes laneProvider hands to
            // the generation gateway.
            row.put("vendor", laneSlot("LANE_" + kind + "_VENDOR"));
            row.put("lease", laneSlot("LANE_" + kind + "_LEASE"));
            rows.add(row);
        }
        // 对话模型单独成 chat 槽位，与上面的通道分开
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("lanes", rows);
        out.put("chat", chatSlot());
        return out;
    }

    /** 对话模型槽位：预设、模型、域名与是否已配置，不回显密钥。 */
    private Map<String, Object> chatSlot() {
        // Reads the same single CHAT row that askChat uses, so the panel shows what chat requests
        // will actually send.
        ProviderConfRow conf = chatConf();
        // 模型、预设取 params_json，缺省 deepseek-chat / DEEPSEEK
        String model = "deepseek-chat";
        String preset = "DEEPSEEK";
        // Model and preset keep the built-in defaults unless params JSON names non-blank values; a
        // parse failure happens at readTree before either is read, so both stay default.
        if (conf != null && conf.getParamsJson() != null && !conf.getParamsJson().isBlank()) {
            try {
                JsonNode n = JSON.readTree(conf.getParamsJson());
                if (!n.path("model").asText("").isBlank()) model = n.path("model").asText();
                if (!n.path("preset").asText("").isBlank()) preset = n.path("preset").asText();
            } catch (Exception ignored) {
                // 解析不了按默认
                model = "deepseek-chat";
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("preset", preset);
        m.put("model", model);
        m.put("baseUrl", conf == null || conf.getBaseUrl() == null ? "" : conf.getBaseUrl());
        // configured means an encrypted key is stored; baseUrl may still be empty.
        m.put("configured", conf != null && conf.getApiKeyEnc() != null && !conf.getApiKeyEnc().isBlank());
        return m;
    }

    /** 对标分析：先做违禁词过滤，再解析分享文本的公开信息；已配对话接口时交大模型给出思路。 */
    public Map<String, Object> analyzeReference(String text) {
        // Order: feature gate, signed agreement, then the banned-word check on the raw text before
        // anything is parsed or sent to a model.
        requireFeature("AI_WORKFLOW");
        compliance.requireAgreed(tenant(), uid());
        blockIfNeeded(text);
        // The parsed url, author, title and desc are returned whether or not a chat model is
        // configured.
        ShareLinkParser.Parsed parsed = shareLinks.parse(text);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("url", parsed.url());
        out.put("author", parsed.author());
        out.put("title", parsed.title());
        out.put("desc", parsed.desc());
        ProviderConfRow conf = chatConf();
        if (conf != null && conf.getApiKeyEnc() != null && !conf.getApiKeyEnc().isBlank()) {
            // The prompt combines the parsed fields with the original text cut to 1500 characters;
            // a 4000-character paste sends its first 1500.
            String ask = "对标链接：" + parsed.url() + "\n作者：" + parsed.author()
                    + "\n标题：" + parsed.title() + "\n简介：" + parsed.desc()
                    + "\n原文：" + trim(text, 1500);
            // A single user turn is sent under the fixed planner system prompt.
            out.put("analysis", askChat(conf, List.of(new OpenAiChat.Turn("user", ask)), analysisSystem()));
            out.put("chatReady", true);
            out.put("notice", "");
        } else {
            // Without a configured CHAT key, the call still succeeds with an empty analysis and a
            // notice instead of an error.
            out.put("analysis", "");
            out.put("chatReady", false);
            out.put("notice", "已解析公开信息。分析与聊天请先在电脑管理端配置 DeepSeek 或其它接口");
        }
        return out;
    }

    /** 聊天：把前端的 [{role,content}] 带历史交大模型（无状态，前端自持历史），context=当前对标原文。 */
    public Map<String, Object> chat(Object rawMessages, String context) {
        requireFeature("AI_WORKFLOW");
        compliance.requireAgreed(tenant(), uid());
        ProviderConfRow conf = chatConf();
        // Configuration is checked before the messages, so an unconfigured tenant gets
        // PROVIDER_NOT_CONFIGURED even for an empty message list.
        if (conf == null || conf.getApiKeyEnc() == null || conf.getApiKeyEnc().isBlank()) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "请在电脑管理端配置分析与聊天接口");
        }
        // Anything other than a non-empty List is refused with the same prompt-to-write message.
        if (!(rawMessages instanceof List<?> list) || list.isEmpty()) {
            throw new BizException(1001, "请先写一句想聊的话");
        }
        List<OpenAiChat.Turn> turns = new ArrayList<>();
        int n = 0;
        for (Object item : list) {
            // n counts only accepted turns, so non-map items and blank contents do not use the
            // limit; with 15 valid messages the first 12 in list order are sent.
            if (!(item instanceof Map<?, ?> map) || n >= 12) continue; // 最多取 12 条
            String role = String.valueOf(map.get("role"));
            String content = map.get("content") == null ? "" : String.valueOf(map.get("content")).trim();
            if (content.isBlank()) continue;
            // Every role except assistant, including a client-sent system role, is sent as user
            // and checked for banned words; assistant turns are not checked.
            if (!"assistant".equals(role)) {
                role = "user";
                blockIfNeeded(content);
            }
            // Each turn is trimmed and cut to 2000 characters.
            turns.add(new OpenAiChat.Turn(role, trim(content, 2000)));
            n++;
        }
        // A list whose items were all skipped ends here with the same message as an empty list.
        if (turns.isEmpty()) throw new BizException(1001, "请先写一句想聊的话");
        String system = analysisSystem();
        // The reference context is appended to the system prompt, cut to 1500 characters.
        if (context != null && !context.isBlank()) system += "\n当前对标：" + trim(context, 1500);
        return Map.of("reply", askChat(conf, turns, system));
    }

    /** 打 OpenAI 兼容 chat 接口，返回 message.content。*/
    private String askChat(ProviderConfRow conf, List<OpenAiChat.Turn> turns, String system) {
        // A key that cannot be decrypted is reported as not configured, asking for it to be saved
        // again.
        String key;
        try {
            key = CryptoUtil.decrypt(credKey, conf.getApiKeyEnc());
        } catch (Exception e) {
            throw new BizException(AiErrorCodes.PROVIDER_NOT_CONFIGURED, "分析接口密钥无效，请在电脑管理端重存");
        }
        // 模型取 params_json{model}，缺省 deepseek-chat。
        String model = "deepseek-chat";
        // The model comes from params JSON when present and non-blank; otherwise, or on parse
        // failure, the built-in default.
        if (conf.getParamsJson() != null && !conf.getParamsJson().isBlank()) {
            try {
                String m = JSON.readTree(conf.getParamsJson()).path("model").asText("");
                if (!m.isBlank()) model = m;
            } catch (Exception ignored) {
                // 解析不了按默认
                model = "deepseek-chat";
            }
        }
        // The system turn always goes first, followed by the caller's turns in order.
        List<OpenAiChat.Turn> all = new ArrayList<>();
        all.add(new OpenAiChat.Turn("system", system));
        all.addAll(turns);
        return chats.complete(conf.getBaseUrl(), key, model, all);
    }

    /** 对话模型固定走 (TENANT,0,CHAT)；不分三动作、不挂闸门。 */
    private ProviderConfRow chatConf() {
        // Always the (TENANT, 0, CHAT) row, so a CHAT key saved by a non-ADMIN under their own
        // user owner is never used here.
        return providers.selectOne(new LambdaQueryWrapper<ProviderConfRow>()
                .eq(ProviderConfRow::getTenantId, tenant())
                .eq(ProviderConfRow::getOwnerType, "TENANT")
                .eq(ProviderConfRow::getOwnerId, 0L)
                .eq(ProviderConfRow::getProviderCode, "CHAT")
                .last("LIMIT 1"));
    }

    /** 入口处过滤：命中禁用词直接拒，避免把敏感词发给模型。 */
    private void blockIfNeeded(String text) {
        // Only BLOCK stops the call; a REVIEW result passes without a compliance log, unlike in
        // createTask.
        ComplianceService.CheckResult cc = compliance.check(tenant(), text);
        if ("BLOCK".equals(cc.action())) {
            throw new BizException(AiErrorCodes.CONTENT_BLOCKED, "内容违规被拦截：命中违禁词 " + String.join("、", cc.hits()));
        }
    }

    /**
     * Shared system prompt for reference analysis and chat.
     */
    private static String analysisSystem() {
        return "你是短视频策划。根据用户贴来的对标，用中文简要说明题材、开头钩子、结构和可以怎么做一条不照搬的内容。"
                + "不要编造播放量，不要给出下载地址。";
    }

    /**
     * Whitespace is trimmed first, then the text is cut at max UTF-16 units; null becomes an empty
     * string.
     */
    private static String trim(String text, int max) {
        if (text == null) return "";
        String s = text.trim();
        return s.length() <= max ? s : s.substring(0, max);
    }

    /** 单条接口配置槽位：只给回显，不含密钥（UI 用 configured 做"已配置/未配置"灯）。 */
    private Map<String, Object> laneSlot(String code) {
        // Reads the tenant-owned row for one lane code; a missing row shows an empty baseUrl and
        // configured=false.
        ProviderConfRow conf = providers.selectOne(new LambdaQueryWrapper<ProviderConfRow>()
                .eq(ProviderConfRow::getTenantId, tenant())
                .eq(ProviderConfRow::getOwnerType, "TENANT")
                .eq(ProviderConfRow::getOwnerId, 0L)
                .eq(ProviderConfRow::getProviderCode, code)
                .last("LIMIT 1"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("providerCode", code);
        m.put("baseUrl", conf == null || conf.getBaseUrl() == null ? "" : conf.getBaseUrl());
        m.put("configured", conf != null && conf.getApiKeyEnc() != null && !conf.getApiKeyEnc().isBlank());
        return m;
    }

    /** 成片通道 → 口径 provider_code。lane 为动作名（VIDEO/IMAGE/ARTICLE，兼容旧 IMAGE_TEXT=图文），无回退。未知 lane 按 VIDEO。 */
    private String laneProvider(String lane) {
        // Null or blank means no lane, and nodes keep their own providers.
        if (lane == null || lane.isBlank()) return null;   // 不传 lane：沿用节点自带 provider
        // Lane matching ignores case and surrounding spaces; IMAGE_TEXT maps to IMAGE, and any
        // unknown lane such as AUDIO maps to VIDEO.
        String kind = switch (lane.trim().toUpperCase()) {
            case "IMAGE", "IMAGE_TEXT" -> "IMAGE";
            case "ARTICLE" -> "ARTICLE";
            default -> "VIDEO";
        };
        // VIDEO 厂家收费→LANE_VIDEO_VENDOR，租赁部署→LANE_VIDEO_LEASE；图文/软文同理。
        String source = readPlain("gen." + kind.toLowerCase());
        // Example: lane image_text with gen.image set to lease gives LANE_IMAGE_LEASE; an unset or
        // unreadable setting gives LANE_IMAGE_VENDOR. The other source is never tried.
        return "LANE_" + kind + "_" + ("LEASE".equalsIgnoreCase(source) ? "LEASE" : "VENDOR");
    }

    /** 选定口径后若密钥没配：动作+口径翻成人话（"请在电脑管理端配置视频的厂家收费接口"），绝不回退另一路。 */
    private static String laneMiss(String code) {
        // Derived from the code alone: LANE_ARTICLE_LEASE names the article action and the lease
        // source, and anything without _IMAGE_ or _ARTICLE_ is named as video.
        String act = code.contains("_IMAGE_") ? "图文" : code.contains("_ARTICLE_") ? "软文" : "视频";
        String order = code.endsWith("_LEASE") ? "租赁部署接口" : "厂家收费接口";
        return "请在电脑管理端配置" + act + "的" + order;
    }

    /** 读一条配置并解密（口径开关 gen.<kind> → VENDOR/LEASE）。未配或解不开回空串。 */
    private String readPlain(String key) {
        // Settings are per tenant with no owner column, so every user of the tenant reads the same
        // value.
        SettingRow row = settings.selectOne(new LambdaQueryWrapper<SettingRow>()
                .eq(SettingRow::getTenantId, tenant()).eq(SettingRow::getSkey, key).last("LIMIT 1"));
        if (row == null || row.getSvalueEnc() == null || row.getSvalueEnc().isBlank()) return "";
        // A missing row, a blank value or a decrypt failure all give an empty string, which
        // laneProvider treats as VENDOR.
        try { return CryptoUtil.decrypt(credKey, row.getSvalueEnc()); } catch (Exception e) { return ""; }
    }

    @Transactional
    public Map<String, Object> saveStorage(String kind, String endpoint,
                                           String region, String bucket,
                                           String ak, String sk, String domain) {
        // Uses the workflow feature gate and config.tenant; the kind is required, and LOCAL is
        // recognised without regard to case.
        requireFeature("AI_WORKFLOW");
        if (!authPort.has("config.tenant")) {
            throw new BizException(AiErrorCodes.NO_PERMISSION, "七牛和GPU请在电脑管理端配置");
        }
        if (kind == null || kind.isBlank()) throw new BizException(1001, "请选择存储类型");
        // LOCAL storage needs no credentials, and placeholder values are stored in their place.
        final boolean local = "LOCAL".equalsIgnoreCase(kind);
        // 租户(ADMIN)每个存储一套（owner=TENANT,0）；员工各自独立（owner=USER,uid）。
        StorageConfRow exist = storages.selectOne(new LambdaQueryWrapper<StorageConfRow>()
                .eq(StorageConfRow::getTenantId, tenant())
                .eq(StorageConfRow::getOwnerType, ownerType())
                .eq(StorageConfRow::getOwnerId, ownerId())
                .eq(StorageConfRow::getKind, kind)
                .last("LIMIT 1"));
        if (exist == null) {
            exist = new StorageConfRow();
            exist.setTenantId(tenant());
            exist.setLocationCode("");
            exist.setKind(kind);
            exist.setOwnerType(ownerType());
            exist.setOwnerId(ownerId());
        }
        // 密钥留空=更新时不覆盖已存的 ak/sk（只改 endpoint/域名等）；首次必填实密钥。
        final boolean keepSecret = !local
                && (ak == null || ak.isBlank()) && (sk == null || sk.isBlank())
                && exist.getAkEnc() != null && !exist.getAkEnc().isBlank();
        // A non-local save must carry both keys unless keepSecret holds, which requires both ak
        // and sk blank and an existing stored ak; sending just one of them is refused.
        if (!local && !keepSecret && (ak == null || ak.isBlank() || sk == null || sk.isBlank())) {
            throw new BizException(1001, "请填写访问账号和访问密钥（本机存储不用填）");
        }
        // Endpoint, region, bucket and domain are overwritten on every save, including with null.
        exist.setEndpoint(endpoint);
        exist.setRegion(region);
        exist.setBucket(bucket);
        // 本机存储不用账号密钥：写入占位值。
        if (!keepSecret) {
            // Keys are re-encrypted only when not kept; for LOCAL the placeholder is encrypted so
            // the columns stay non-blank.
            exist.setAkEnc(CryptoUtil.encrypt(credKey, local ? "local" : ak));
            exist.setSkEnc(CryptoUtil.encrypt(credKey, local ? "local" : sk));
        }
        exist.setDomain(domain);
        exist.setUpdatedAt(LocalDateTime.now());
        if (exist.getId() == null) storages.insert(exist);
        else storages.updateById(exist);
        // The reply never contains a secret: a fixed note for LOCAL, a fixed note when the keys
        // were kept, otherwise the masked ak.
        return Map.of("kind", kind, "akMasked", local ? "本机存储无需密钥" : (keepSecret ? "已保存，不回显" : CryptoUtil.mask(ak)));
    }

    /** 七牛配置回显（给电脑管理端"七牛和GPU"面板预填）：域名/空间/节点回填，密钥只给"是否已配置"，绝不外送明文。 */
    public Map<String, Object> storageView() {
        requireFeature("AI_WORKFLOW");
        requirePermission("config.tenant");
        // Shows only the tenant-owned row of the single kind this panel edits; employee-owned rows
        // and other kinds are not shown.
        StorageConfRow conf = storages.selectOne(new LambdaQueryWrapper<StorageConfRow>()
                .eq(StorageConfRow::getTenantId, tenant())
                .eq(StorageConfRow::getOwnerType, "TENANT")
                .eq(StorageConfRow::getOwnerId, 0L)
                .eq(StorageConfRow::getKind, "QINIU")
                .last("LIMIT 1"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "QINIU");
        out.put("endpoint", conf == null || conf.getEndpoint() == null ? "" : conf.getEndpoint());
        out.put("region", conf == null || conf.getRegion() == null ? "" : conf.getRegion());
        out.put("bucket", conf == null || conf.getBucket() == null ? "" : conf.getBucket());
        out.put("domain", conf == null || conf.getDomain() == null ? "" : conf.getDomain());
        out.put("configured", conf != null && conf.getAkEnc() != null && !conf.getAkEnc().isBlank());
        return out;
    }

    // =====================================================================
    // 租户级发布/选源配置 —— 加密存 setting
    // =====================================================================

    /** 保存一条租户级配置项。publish.* / gen.* 需 config.tenant。 */
    @Transactional
    public Map<String, Object> saveSetting(String skey, String svalue) {
        requireFeature("AI_WORKFLOW");
        if (skey == null || skey.isBlank()) throw new BizException(1001, "请填写配置项名称");
        // Only publish.* and gen.* keys need config.tenant; other keys can be saved by anyone
        // holding the workflow feature.
        if (skey.startsWith("publish.") || skey.startsWith("gen.")) requirePermission("config.tenant");
        // 按 skey 合并到单行。
        SettingRow exist = settings.selectOne(new LambdaQueryWrapper<SettingRow>()
                .eq(SettingRow::getTenantId, tenant())
                .eq(SettingRow::getSkey, skey).last("LIMIT 1"));
        // One row per tenant and key, upserted, so saving gen.video again replaces the tenant's
        // previous value.
        if (exist == null) {
            exist = new SettingRow();
            exist.setTenantId(tenant());
            exist.setLocationCode("");
            exist.setSkey(skey);
        }
        // Values are stored encrypted; readPlain and publishSettings decrypt them with the same
        // credKey.
        exist.setSvalueEnc(CryptoUtil.encrypt(credKey, svalue));
        exist.setUpdatedAt(LocalDateTime.now());
        if (exist.getId() == null) settings.insert(exist);
        else settings.updateById(exist);
        return Map.of("skey", skey, "saved", true);
    }

    /** 读全部发布配置的当前值（电脑管理端面板预填）。需 config.tenant。 */
    public Map<String, Object> publishSettings() {
        requireFeature("AI_WORKFLOW");
        requirePermission("config.tenant");
        // A fixed set of four keys; each missing, blank or undecryptable value is returned as an
        // empty string.
        List<String> keys = List.of("publish.time", "publish.platforms", "publish.account", "publish.freq");
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : keys) {
            SettingRow row = settings.selectOne(new LambdaQueryWrapper<SettingRow>()
                    .eq(SettingRow::getTenantId, tenant()).eq(SettingRow::getSkey, k).last("LIMIT 1"));
            if (row == null || row.getSvalueEnc() == null || row.getSvalueEnc().isBlank()) { out.put(k, ""); continue; }
            try { out.put(k, CryptoUtil.decrypt(credKey, row.getSvalueEnc())); } catch (Exception e) { out.put(k, ""); }
        }
        return Map.of("settings", out);
    }

    // =====================================================================
    // 微调重生成：改 prompt / 标为不达标 后，从该节点起清空并重新推进；
    // 换素材 直接替换该节点输出。
    // =====================================================================

    /** 微调节点 prompt 并重生成（prompt 为空则沿用原 prompt）。 */
    @Transactional
    public Map<String, Object> adjustNode(String taskNo, String nodeCode, String prompt) {
        requireFeature("AI_WORKFLOW");
        TaskRow task = requireTask(taskNo);
        requireTaskAccess(task);
        NodeRunRow row = requireNode(task, nodeCode);
        // The new prompt is saved on the node's latest attempt before rewinding; rewindFrom then
        // keeps that prompt on that row.
        if (prompt != null && !prompt.isBlank()) { row.setPromptText(prompt); nodeRuns.updateById(row); }
        // Rewinds from this node and runs the engine again, and the reply is the task detail after
        // that run.
        rewindFrom(task, row, true);
        return detailTask(taskNo);
    }

    /** 标不达标：丢弃该节点及其后所有产物，在该节点重新按原意生成。 */
    @Transactional
    public Map<String, Object> rejectToNode(String taskNo, String nodeCode) {
        requireFeature("AI_WORKFLOW");
        TaskRow task = requireTask(taskNo);
        requireTaskAccess(task);
        NodeRunRow row = requireNode(task, nodeCode);
        // Same rewind as adjustNode without a prompt change; the target row keeps its current
        // prompt, and later nodes fall back to their DAG prompts.
        rewindFrom(task, row, true);
        return detailTask(taskNo);
    }

    /** 换素材：用上传的新文件替换该节点输出，并把该节点置为成功，再继续推进任务。 */
    @Transactional
    public Map<String, Object> replaceNode(String taskNo, String nodeCode, String objectKey) {
        requireFeature("AI_WORKFLOW");
        if (objectKey == null || objectKey.isBlank()) throw new BizException(1001, "请先上传要替换的素材");
        // Both checks run before the task lookup: a blank key and an unsupported extension are
        // refused first.
        if (!extAllowed(objectKey)) throw new BizException(AiErrorCodes.FILE_TYPE_UNSUPPORTED, "不支持的文件类型：" + objectKey);
        TaskRow task = requireTask(taskNo);
        requireTaskAccess(task);
        NodeRunRow row = requireNode(task, nodeCode);
        // Only the latest attempt row is replaced and marked SUCCEEDED; nodes after it keep their
        // states, and if they had all succeeded the engine marks the task SUCCEEDED without
        // regenerating them.
        row.setOutputKey(objectKey);
        row.setStatus("SUCCEEDED");
        row.setErrorMsg(null);
        row.setFinishedAt(LocalDateTime.now());
        nodeRuns.updateById(row);
        // Continues from the first node after this one that is still unfinished, using the node's
        // original inputKey.
        advance(task, row.getInputKey());
        return detailTask(taskNo);
    }

    /**
     * Does no access check itself; each caller follows it with requireTaskAccess.
     */
    private TaskRow requireTask(String taskNo) {
        TaskRow task = tasks.selectOne(new LambdaQueryWrapper<TaskRow>()
                .eq(TaskRow::getTenantId, tenant()).eq(TaskRow::getTaskNo, taskNo).last("LIMIT 1"));
        if (task == null) throw new BizException(AiErrorCodes.WORKFLOW_NOT_FOUND, "任务不存在：" + taskNo);
        return task;
    }

    /**
     * Returns the highest attempt for the node code, the same row runEngine would act on.
     */
    private NodeRunRow requireNode(TaskRow task, String nodeCode) {
        NodeRunRow row = nodeRuns.selectOne(new LambdaQueryWrapper<NodeRunRow>()
                .eq(NodeRunRow::getTenantId, tenant())
                .eq(NodeRunRow::getTaskId, task.getId())
                .eq(NodeRunRow::getNodeCode, nodeCode)
                .orderByDesc(NodeRunRow::getAttempt).last("LIMIT 1"));
        if (row == null) throw new BizException(AiErrorCodes.NODE_STATE, "节点不存在：" + nodeCode);
        return row;
    }

    /**
     * 从目标节点起（含其后所有节点）清空状态与产物，再续 runEngine 重新推进。
     * keepPrompt=true 时目标节点沿用原 prompt；其后节点的 prompt 清空。
     */
    private void rewindFrom(TaskRow task, NodeRunRow from, boolean keepPrompt) {
        List<NodeRunRow> rows = nodeRuns.selectList(new LambdaQueryWrapper<NodeRunRow>()
                .eq(NodeRunRow::getTenantId, tenant())
                .eq(NodeRunRow::getTaskId, task.getId())
                .orderByAsc(NodeRunRow::getId));
        // 节点先后按各节点首条记录的 id 定：重试行 id 虽大，节点在流程里的位置不变
        List<String> order = new ArrayList<>();
        // Order comes from the first row seen per node code in id order: rows A, B, C, B(retry)
        // give order A, B, C.
        for (NodeRunRow row : rows) if (!order.contains(row.getNodeCode())) order.add(row.getNodeCode());
        // The target comes from requireNode, so its code is present and start is never -1 here.
        int start = order.indexOf(from.getNodeCode());
        // The prompt is read from the row object passed in, so a prompt set just before by
        // adjustNode is the one kept.
        String kept = keepPrompt ? from.getPromptText() : null;
        for (NodeRunRow row : rows) {
            // Every attempt of the target and later nodes is reset, but attempt numbers stay; if
            // the latest attempt already equals maxAttempt, its next failure fails the task
            // without a retry.
            if (order.indexOf(row.getNodeCode()) < start) continue;
            row.setStatus("PENDING");
            row.setErrorMsg(null);
            row.setOutputKey(null);
            // 旧轮询状态一并清：否则轮询器会拿老 providerTaskId 去查、把刚重启的节点又判 FAILED。
            row.setProviderTaskId(null);
            // Poll counters and the deadline restart too, so timeout() does not count the earlier
            // run's polls.
            row.setPollCount(0);
            row.setPollDeadline(null);
            row.setStartedAt(null);
            row.setFinishedAt(null);
            // Only the exact target row keeps its prompt; older attempts of the same node and all
            // later nodes get null, and runEngine then uses the DAG prompt.
            if (keepPrompt && row.getId().equals(from.getId())) row.setPromptText(kept);
            else row.setPromptText(null);
            nodeRuns.updateById(row);
        }
        // The task goes back to PENDING at the target node with finishedAt cleared before the
        // engine runs.
        task.setStatus("PENDING");
        task.setCurrentNode(from.getNodeCode());
        task.setFinishedAt(null);
        task.setUpdatedAt(LocalDateTime.now());
        tasks.updateById(task);
        WorkflowDef def = workflows.selectById(task.getWorkflowDefId());
        // Without its definition the task simply stays PENDING.
        if (def != null) runEngine(task, def, from.getInputKey());
    }

    /**
     * 生成节点成功后的人工复核门：DAG 中该节点配 watch=true → 改 WAITING_REVIEW 等人复核，返回 true；
     * 否则不拦截，返回 false。
     */
    private boolean holdForWatch(TaskRow task, NodeRunRow row) {
        // Returns true only when the node's DAG entry has watch=true; pollRunningNodes uses the
        // result to choose between holding and advancing.
        WorkflowDef def = workflows.selectById(task.getWorkflowDefId());
        if (def == null) return false;
        for (JsonNode n : readNodes(def.getDagJson())) {
            if (!row.getNodeCode().equals(n.path("code").asText())) continue;
            // A node whose DAG entry lacks watch is not held, and the caller continues the chain.
            if (!n.path("watch").asBoolean(false)) return false;
            row.setStatus("WAITING_REVIEW");
            // finishedAt is cleared so the held node does not look finished while waiting.
            row.setFinishedAt(null);
            nodeRuns.updateById(row);
            task.setStatus("WAITING_REVIEW");
            task.setCurrentNode(row.getNodeCode());
            task.setUpdatedAt(LocalDateTime.now());
            tasks.updateById(task);
            return true;
        }
        return false;
    }

    // =====================================================================
    // 测试数据重置
    // =====================================================================

    @Transactional
    public Map<String, Object> resetTestData() {
        // Deletes the tenant's rows from every table this class touches, in dependent-first order:
        // notifications, usage, reviews and node runs before tasks, then workflows, configs,
        // settings, compliance data, agreements and users.
        long t = tenant();
        // Since workflows are deleted too, the next listWorkflows call seeds the presets again.
        notifies.delete(new LambdaQueryWrapper<NotifyRow>().eq(NotifyRow::getTenantId, t));
        usages.delete(new LambdaQueryWrapper<UsageRow>().eq(UsageRow::getTenantId, t));
        reviews.delete(new LambdaQueryWrapper<ReviewRow>().eq(ReviewRow::getTenantId, t));
        nodeRuns.delete(new LambdaQueryWrapper<NodeRunRow>().eq(NodeRunRow::getTenantId, t));
        tasks.delete(new LambdaQueryWrapper<TaskRow>().eq(TaskRow::getTenantId, t));
        workflows.delete(new LambdaQueryWrapper<WorkflowDef>().eq(WorkflowDef::getTenantId, t));
        providers.delete(new LambdaQueryWrapper<ProviderConfRow>().eq(ProviderConfRow::getTenantId, t));
        storages.delete(new LambdaQueryWrapper<StorageConfRow>().eq(StorageConfRow::getTenantId, t));
        settings.delete(new LambdaQueryWrapper<SettingRow>().eq(SettingRow::getTenantId, t));
        complianceReports.delete(new LambdaQueryWrapper<ComplianceReportRow>().eq(ComplianceReportRow::getTenantId, t));
        complianceLogs.delete(new LambdaQueryWrapper<ComplianceLogRow>().eq(ComplianceLogRow::getTenantId, t));
        words.delete(new LambdaQueryWrapper<SensitiveWordRow>().eq(SensitiveWordRow::getTenantId, t));
        agreements.delete(new LambdaQueryWrapper<AgreementRow>().eq(AgreementRow::getTenantId, t));
        users.delete(new LambdaQueryWrapper<UserRow>().eq(UserRow::getTenantId, t));
        return Map.of("reset", true);
    }

    // =====================================================================
    // 轮询：处理 RUNNING 且已有 providerTaskId 的生成节点（每次最多 20 条）
    //    - 成功 → 转存、计量、继续推进
    //    - 失败/超时 → 重试或判任务失败
    //    - 仍处理中 → 累计 pollCount
    // =====================================================================

    @Transactional
    public int pollRunningNodes() {
        // Rows are selected without a tenant condition, oldest id first, at most 20 per call;
        // gateway calls below use each row's own tenant and user ids.
        List<NodeRunRow> rows = nodeRuns.selectList(new LambdaQueryWrapper<NodeRunRow>()
                .eq(NodeRunRow::getStatus, "RUNNING")
                .isNotNull(NodeRunRow::getProviderTaskId)
                .orderByAsc(NodeRunRow::getId)
                .last("LIMIT 20"));
        // Counts rows acted on; non-generate rows and rows whose task is gone are skipped and not
        // counted, though they still took places in the 20.
        int handled = 0;
        for (NodeRunRow row : rows) {
            if (!"AI_GENERATE".equals(row.getNodeType())) continue;
            TaskRow task = tasks.selectById(row.getTaskId());
            if (task == null) continue;
            // The count before this poll goes to the gateway; a null counter counts as 0.
            int polls = row.getPollCount() == null ? 0 : row.getPollCount();
            ProviderPort.PollResult pr;
            // A BizException from the poll only raises the counter; the node fails when the
            // counter reaches maxAttempt and the deadline has also passed. With 3 and 30 minutes,
            // early errors only count.
            try {
                pr = gateway.poll(row.getProviderCode(), row.getTenantId(),
                        row.getUserId() == null ? 0L : row.getUserId(), row, polls);
            } catch (BizException e) {
                // 查询失败计一次轮询，不立刻判死；次数达 maxAttempt 且已过总超时才判失败。
                row.setPollCount(polls + 1);
                if (row.getPollCount() >= maxAttempt && reachedTimeout(row)) {
                    failGenerate(task, row, "供应商查询失败：" + e.getMessage());
                } else {
                    nodeRuns.updateById(row);
                }
                handled++;
                continue;
            }
            // Counted before the state is handled, so timeout() and the log messages see this poll
            // included.
            row.setPollCount(polls + 1);
            switch (pr.state()) {
                case SUCCEEDED -> {
                    // Stores the output, marks the node SUCCEEDED, writes usage without a duration
                    // and puts the task back to RUNNING.
                    finalizeGenerate(task, row, pr.outputUrl());
                    row.setStatus("SUCCEEDED");
                    row.setFinishedAt(LocalDateTime.now());
                    nodeRuns.updateById(row);
                    writeUsage(task, row, row.getProviderCode(), pr.tokens(), null);
                    task.setStatus("RUNNING");
                    task.setUpdatedAt(LocalDateTime.now());
                    tasks.updateById(task);
                    log.info("[aicontent] 生成完成 task={} node={} polls={}", task.getTaskNo(), row.getNodeCode(), row.getPollCount());
                    // A watched node is held for review; otherwise the engine resumes from the
                    // next unfinished node.
                    if (!holdForWatch(task, row)) advance(task, row.getInputKey());
                    handled++;
                }
                case FAILED -> {
                    // A provider-reported failure goes through failGenerate, which retries while
                    // attempts remain.
                    failGenerate(task, row, pr.errorMsg() == null ? "生成失败" : pr.errorMsg());
                    handled++;
                }
                case RUNNING -> {
                    // Still running: the node fails by count (for example the 60th poll with
                    // pollMaxCount 60) or once past the deadline, whichever comes first.
                    if (timeout(row)) {
                        failGenerate(task, row, "生成超时（已轮询 " + row.getPollCount() + " 次）");
                    } else {
                        nodeRuns.updateById(row); // 只累计了轮询次数
                    }
                    handled++;
                }
            }
        }
        return handled;
    }

    /** 轮询超过最大次数或超过总超时 → 判超时失败。 */
    private boolean timeout(NodeRunRow row) {
        // Either limit is enough here, unlike the poll-exception path, which needs both the count
        // and the deadline.
        boolean byCount = row.getPollCount() != null && row.getPollCount() >= pollMaxCount;
        boolean byDeadline = row.getPollDeadline() != null && LocalDateTime.now().isAfter(row.getPollDeadline());
        return byCount || byDeadline;
    }

    /**
     * A node with no deadline never reaches it, so poll exceptions alone cannot fail such a node.
     */
    private boolean reachedTimeout(NodeRunRow row) {
        return row.getPollDeadline() != null && LocalDateTime.now().isAfter(row.getPollDeadline());
    }

    /** 生成失败：attempt 未达 maxAttempt 时新建同节点 attempt+1 重试，否则判任务 FAILED。 */
    private void failGenerate(TaskRow task, NodeRunRow row, String reason) {
        // A null attempt counts as 1.
        int attempt = row.getAttempt() == null ? 1 : row.getAttempt();
        row.setStatus("FAILED");
        row.setErrorMsg(reason);
        row.setFinishedAt(LocalDateTime.now());
        nodeRuns.updateById(row);
        // With maxAttempt 3, failed attempts 1 and 2 each create the next attempt, and a failed
        // attempt 3 fails the task.
        if (attempt < maxAttempt) {
            // 重试：新建同编号 NODE_RUN attempt+1，沿用原 prompt/输入。
            NodeRunRow retry = new NodeRunRow();
            // The retry copies tenant, owner, node, provider, input and prompt but no
            // providerTaskId, so runEngine submits a new generation job.
            retry.setTenantId(row.getTenantId());
            retry.setLocationCode(row.getLocationCode());
            retry.setUserId(row.getUserId());
            retry.setTaskId(row.getTaskId());
            retry.setNodeCode(row.getNodeCode());
            retry.setNodeType(row.getNodeType());
            retry.setStatus("PENDING");
            // The higher attempt makes this PENDING row the one runEngine picks for the node code.
            retry.setAttempt(attempt + 1);
            retry.setProviderCode(row.getProviderCode());
            retry.setInputKey(row.getInputKey());
            retry.setPromptText(row.getPromptText());
            retry.setPollCount(0);
            nodeRuns.insert(retry);
            log.warn("[aicontent] 生成失败将重试 task={} node={} attempt={} reason={}",
                    task.getTaskNo(), row.getNodeCode(), attempt + 1, reason);
            // 重新推进：runEngine 取最新 attempt，即刚建的 PENDING 节点。
            WorkflowDef def = workflows.selectById(task.getWorkflowDefId());
            // The task is set back to RUNNING and saved before the engine resumes at the new
            // attempt.
            task.setStatus("RUNNING");
            task.setUpdatedAt(LocalDateTime.now());
            tasks.updateById(task);
            runEngine(task, def, row.getInputKey());
        } else {
            // Out of attempts: the task ends FAILED, and the failed row keeps its reason in
            // errorMsg.
            task.setStatus("FAILED");
            task.setUpdatedAt(LocalDateTime.now());
            task.setFinishedAt(LocalDateTime.now());
            tasks.updateById(task);
            log.warn("[aicontent] 生成最终失败 task={} node={} reason={}", task.getTaskNo(), row.getNodeCode(), reason);
        }
    }

    /** 生成成功后继续推进后续节点。 */
    private void advance(TaskRow task, String inputKey) {
        // Without a definition the task is left as it stands.
        WorkflowDef def = workflows.selectById(task.getWorkflowDefId());
        if (def == null) return;
        runEngine(task, def, inputKey);
    }

    /** 写入计量（已写入则跳过，幂等）。cost_cent 粗按 provider token 折算占位。 */
    private void writeUsage(TaskRow task, NodeRunRow row, String provider, long tokens, Long durationMs) {
        // Usage is keyed by node run, so repeated success handling for the same attempt writes at
        // most one row.
        Long exists = usages.selectCount(new LambdaQueryWrapper<UsageRow>()
                .eq(UsageRow::getTenantId, row.getTenantId()).eq(UsageRow::getNodeRunId, row.getId()));
        if (exists != null && exists > 0) return;   // 已计量，防重复
        UsageRow usage = new UsageRow();
        usage.setTenantId(row.getTenantId());
        usage.setLocationCode(row.getLocationCode());
        usage.setUserId(row.getUserId() == null ? 0L : row.getUserId());
        usage.setTaskId(task.getId());
        usage.setNodeRunId(row.getId());
        usage.setProviderCode(provider);
        // Example: 25000 tokens give 2, 3000 give 1 because of the floor of 1, and 0 or fewer give
        // 0.
        usage.setCostCent(tokens > 0 ? (int) Math.max(1, tokens / 10000) : 0);
        // Null on the poll path, where the provider call's wall time is unknown.
        usage.setDurationMs(durationMs == null ? null : durationMs.intValue());
        usage.setCreatedAt(LocalDateTime.now());
        usages.insert(usage);
    }

    /**
     * Only these three prefixes count as references a provider can fetch; storage object keys do
     * not qualify.
     */
    private static boolean looksLikeUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("data:"));
    }

    /**
     * A blank or missing field yields null so that the provider receives no value rather than an
     * empty string.
     */
    private static String textOrNull(JsonNode node, String field) {
        String v = node.path(field).asText("");
        return v.isBlank() ? null : v;
    }

    /** 生成成功后收尾：把供应商返回的地址转存，转存后的 URL 写 outputKey；
     *  未转存时保留供应商地址，转存失败不判任务失败。 */
    private void finalizeGenerate(TaskRow task, NodeRunRow row, String remoteUrl) {
        // 扩展名随产物地址的文件名（图文/软文不是视频）；取不到时按 .mp4
        String ext = fileExt(remoteUrl == null ? null : remoteUrl.replaceFirst("[?#].*$", "").replaceFirst(".*/", ""));
        // The query and fragment are stripped and the last path segment kept before the extension
        // is read: .../a/b.png?sig=1 gives .png, a URL without a usable extension gives .mp4.
        if (ext.isEmpty()) ext = ".mp4";
        // The attempt is part of the key, so tenant 7, task T1, node gen and attempt 2 give
        // aicontent/7/T1/gen-a2.png and a retry does not overwrite an earlier result.
        String key = "aicontent/" + row.getTenantId() + "/" + task.getTaskNo() + "/" + row.getNodeCode()
                + "-a" + (row.getAttempt() == null ? 1 : row.getAttempt()) + ext;
        try {
            StoragePort.StoredObject so = storageGateway
                    .persist(row.getTenantId(), row.getUserId() == null ? 0L : row.getUserId(), key, remoteUrl);
            // A null result means nothing was stored, and the provider URL is kept as output.
            if (so == null) {
                row.setOutputKey(remoteUrl);
                return;
            }
            row.setOutputKey(so.url());
            row.setErrorMsg(null);
            log.info("[aicontent] 结果已转存 task={} key={} bytes={}", task.getTaskNo(), so.objectKey(), so.bytes());
        } catch (BizException e) {
            // On a BizException the node still succeeds with the provider URL, and errorMsg notes
            // the failed transfer; other exception types propagate.
            row.setOutputKey(remoteUrl);
            row.setErrorMsg("转存失败：" + e.getMessage() + "（已保留供应商地址）");
            log.warn("[aicontent] 结果转存失败 task={} msg={}", task.getTaskNo(), e.getMessage());
        }
    }
    // =====================================================================
    // 端侧上传（预签名直传）
    // =====================================================================

    public Map<String, Object> uploadUrl(String fileName, String contentType, Integer expireSeconds) {
        requireFeature("AI_WORKFLOW");
        String ext = fileExt(fileName);
        // Key layout is aicontent/<tenant>/upload/<ISO date>/<uuid><ext>; an unusable file name
        // gives no extension, which createTask's type check refuses later.
        String key = "aicontent/" + tenant() + "/upload/"
                + LocalDate.now() + "/" + Ids.uuid() + ext;
        // Expiry defaults to 1800 seconds when not given.
        StoragePort.Presign p = storageGateway.presign(
                tenant(), uid(), key, contentType, expireSeconds == null ? 1800 : expireSeconds);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("objectKey", p.objectKey());
        out.put("uploadUrl", p.uploadUrl());
        out.put("headers", p.headers());
        out.put("expireSeconds", p.expireSeconds());
        return out;
    }

    // =====================================================================
    // 内容库：发布 + 下架
    // =====================================================================

    /** 发布（置 published=1），仅限已成功且未下架的任务。 */
    @Transactional
    public Map<String, Object> publishTask(String taskNo) {
        requireFeature("AI_WORKFLOW");
        TaskRow task = tasks.selectOne(new LambdaQueryWrapper<TaskRow>()
                .eq(TaskRow::getTenantId, tenant()).eq(TaskRow::getTaskNo, taskNo).last("LIMIT 1"));
        if (task == null) throw new BizException(AiErrorCodes.WORKFLOW_NOT_FOUND, "任务不存在：" + taskNo);
        requireTaskAccess(task);
        // Checks run in order: task exists, caller has access, not taken down, status SUCCEEDED.
        if (task.getTakedown() != null && task.getTakedown() == 1) {
            throw new BizException(AiErrorCodes.NO_PERMISSION, "已下架的内容不能发布");
        }
        if (!"SUCCEEDED".equals(task.getStatus())) {
            throw new BizException(AiErrorCodes.NODE_STATE, "只有做完的片子才能发布");
        }
        // Publishing an already published task just sets the flag again.
        task.setPublished(1);
        task.setUpdatedAt(LocalDateTime.now());
        tasks.updateById(task);
        return Map.of("taskNo", taskNo, "published", true);
    }

    /** 客户运营下架：置 takedown=1 并记合规日志。 */
    @Transactional
    public Map<String, Object> takedown(String taskNo, String reason) {
        requireFeature("AI_APPROVAL");
        // Only the ADMIN role may take content down, and there is no per-task access check, so any
        // task in the tenant qualifies.
        if (!isTenant()) throw new BizException(AiErrorCodes.NO_PERMISSION, "仅客户运营可执行下架");
        TaskRow task = tasks.selectOne(new LambdaQueryWrapper<TaskRow>()
                .eq(TaskRow::getTenantId, tenant()).eq(TaskRow::getTaskNo, taskNo).last("LIMIT 1"));
        if (task == null) throw new BizException(AiErrorCodes.WORKFLOW_NOT_FOUND, "任务不存在：" + taskNo);
        task.setTakedown(1);
        task.setUpdatedAt(LocalDateTime.now());
        tasks.updateById(task);
        // The log entry records the task owner as subject and the current user as operator, with
        // the reason as given.
        compliance.log(tenant(), task.getUserId() == null ? 0L : task.getUserId(),
                task.getId(), null, "TAKEDOWN", null, "TAKEDOWN",
                reason, authPort.currentName());
        return Map.of("taskNo", taskNo, "takedown", true);
    }

    /** 任务访问闸门：仅任务所有者可见；有 task.view.all 者可跨员工查看。 */
    private void requireTaskAccess(TaskRow task) {
        // A task with no owner maps to 0, which only a uid-0 caller or a task.view.all holder
        // matches.
        long owner = task.getUserId() == null ? 0L : task.getUserId();
        // Ownership or task.view.all is enough; any other caller gets NO_PERMISSION.
        if (owner != uid() && !authPort.has("task.view.all")) {
            throw new BizException(AiErrorCodes.NO_PERMISSION, "无权访问该内容");
        }
    }

    /**
     * The missing permission's name is included in the error text.
     */
    private void requirePermission(String permission) {
        if (!authPort.has(permission)) throw new BizException(AiErrorCodes.NO_PERMISSION, "无权限：" + permission);
    }

    // =====================================================================
    // 运营总览
    // =====================================================================

    /** 任务统计：按租户汇总各状态数量与用户数；scope 标明当前角色口径。 */
    public Map<String, Object> taskStats() {
        requireFeature("AI_WORKFLOW");
        Map<String, Object> out = new LinkedHashMap<>();
        // All of the tenant's tasks are loaded and counted in memory whatever the role; scope only
        // labels the caller's role.
        List<TaskRow> all = tasks.selectList(new LambdaQueryWrapper<TaskRow>()
                .eq(TaskRow::getTenantId, tenant()));
        Map<String, Integer> byStatus = new LinkedHashMap<>();
        Set<Long> userSet = new HashSet<>();
        for (TaskRow t : all) {
            String s = t.getStatus() == null ? "UNKNOWN" : t.getStatus();
            byStatus.merge(s, 1, Integer::sum);
            // Only positive user ids are counted, so tasks with a null or zero owner do not add a
            // user.
            if (t.getUserId() != null && t.getUserId() > 0) userSet.add(t.getUserId());
        }
        out.put("total", all.size());
        out.put("byStatus", byStatus);
        out.put("userCount", userSet.size());
        out.put("scope", isTenant() ? "TENANT_AGGREGATE" : "SELF");
        return out;
    }

    /** 返回当前生效的默认 provider 与存储口径及其来源，
     *  客户可看到「实际生效口径」而非只看到自己填的参数。 */
    public Map<String, Object> effectiveConfig() {
        requireFeature("AI_WORKFLOW");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("defaultProvider", defaultProvider);
        // Reports where the default provider's configuration comes from for this tenant and user,
        // as decided by the gateway.
        out.put("providerSource", gateway.sourceOf(defaultProvider, tenant(), uid()));
        // storageKind is null when the gateway finds no storage row for the caller.
        StorageConfRow sc = storageGateway.pick(tenant(), uid());
        out.put("storageKind", sc == null ? null : sc.getKind());
        out.put("storageSource", storageGateway.sourceOf(tenant(), uid()));
        out.put("scope", isTenant() ? "TENANT" : "USER");
        return out;
    }

    // =====================================================================
    // 工具
    // =====================================================================

    private List<JsonNode> readNodes(String dagJson) {
        // A document without a nodes field gives an empty list, and runEngine then marks the task
        // SUCCEEDED; only unparsable JSON raises 1001.
        try {
            JsonNode nodes = JSON.readTree(dagJson).path("nodes");
            List<JsonNode> out = new ArrayList<>();
            // Array elements are copied in document order, which is the order the engine walks.
            nodes.forEach(out::add);
            return out;
        } catch (Exception e) {
            throw new BizException(1001, "工作流格式不对");
        }
    }

    /** 扩展名：取文件名后缀（含点）；无/非法则留空。 */
    private static String fileExt(String fileName) {
        String ext = "";
        if (fileName != null) {
            int d = fileName.lastIndexOf('.');
            // The dot must not be the first character, so ".env" has no extension while "a.tar.gz"
            // gives ".gz".
            if (d > 0) {
                ext = fileName.substring(d).toLowerCase(Locale.ROOT);
                // After lowercasing the extension must be 1 to 8 letters or digits: "Clip.MOV"
                // gives ".mov", and "x." or "a.mp4?x" give an empty string.
                if (!ext.matches("\\.[a-z0-9]{1,8}")) ext = "";
            }
        }
        return ext;
    }

    private static boolean extAllowed(String key) {
        int dot = key.lastIndexOf('.');
        // No dot, or a dot at the end, is refused outright.
        if (dot < 0 || dot == key.length() - 1) return false;
        // The text after the last dot is compared in lower case: "in/clip.MP4" passes, while
        // "dir.v1/file" checks "v1/file" and fails.
        return OK_EXT.contains(key.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}

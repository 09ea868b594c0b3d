/*
 * Serves the AI content module's client API. Most handlers first check the Authorization header
 * through auth, or through authTenant for ADMIN-only compliance and sensitive-word operations.
 * They then read body fields or query parameters, delegate to AiContentService, ComplianceService
 * or AuthPort, and wrap the outcome in Result.ok. The register, user login and phone login
 * endpoints take no token. Compliance calls receive the tenant and user ids that AuthPort reports
 * after verification, so the auth step must come first. Asset preview and direct upload skip the
 * service and read or write files through LocalStoragePort.
 */
package com.telnelin.aicontent.controller;

import com.telnelin.aicontent.AiContentModule;
import com.telnelin.aicontent.entity.AgreementRow;
import com.telnelin.aicontent.entity.ComplianceLogRow;
import com.telnelin.aicontent.entity.ComplianceReportRow;
import com.telnelin.aicontent.entity.SensitiveWordRow;
import com.telnelin.aicontent.port.AuthPort;
import com.telnelin.aicontent.port.impl.LocalStoragePort;
import com.telnelin.aicontent.service.AiContentService;
import com.telnelin.aicontent.service.ComplianceService;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.aicontent.support.AuthHeaders;
import com.telnelin.aicontent.support.Params;
import com.telnelin.common.dto.Result;
import com.telnelin.common.support.BizException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI内容生产行业接口：/api/v1/client/aicontent/**。
 *
 * 鉴权策略：
 * <ul>
 *   <li>经 {@link AuthPort} 校验 token，仅 ADMIN/USER/USER_REVIEWER 可访问。</li>
 *   <li>"租户运营" = ADMIN：合规管理、敏感词、协议发布等运营操作仅 ADMIN 可执行。</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/client/aicontent")
public class ClientAiContentController {

    /**
     * Injected through the constructor. authPort both verifies tokens and answers the current*
     * queries used after auth, so handlers read identity from it rather than from the request.
     */
    private final AiContentService service;
    private final AuthPort authPort;
    private final LocalStoragePort localStorage;
    private final ComplianceService compliance;

    public ClientAiContentController(AiContentService service, AuthPort authPort, LocalStoragePort localStorage,
            ComplianceService compliance) {
        this.service = service;
        this.authPort = authPort;
        this.localStorage = localStorage;
        this.compliance = compliance;
    }

    /** 校验 token，仅放行 ADMIN/USER/USER_REVIEWER。 */
    private void auth(String authorization) {
        // The header goes through AuthHeaders.bearer before verification. A session without a role
        // becomes the string "null" through String.valueOf and is therefore rejected below.
        Map<String, Object> session = authPort.verify(AuthHeaders.bearer(authorization));
        String role = String.valueOf(session.get("role"));
        // Only the three listed roles pass. Any other value, including a different case such as
        // "admin", throws BizException 6020.
        if (!"ADMIN".equals(role) && !"USER".equals(role) && !"USER_REVIEWER".equals(role)) {
            throw new BizException(6020, "无权限访问该行业接口");
        }
    }

    /** 管理/审核等 tenant 级运营操作：必须为 ADMIN（租户运营），USER/USER_REVIEWER 一律拒绝。 */
    private void authTenant(String authorization) {
        // Runs the general check first, so a bad token or unknown role fails with 6020 before the
        // ADMIN test. A USER or USER_REVIEWER passes auth and then fails here with NO_PERMISSION.
        auth(authorization);
        // Reads the role from authPort.currentRole() rather than from the session map that auth
        // obtained.
        if (!"ADMIN".equals(authPort.currentRole())) {
            throw new BizException(AiErrorCodes.NO_PERMISSION, "仅客户运营可执行该操作");
        }
    }

    // ---------- 终端用户 ----------

    /** 终端用户注册：账号+密码+邀请码；agreed=勾选用户协议、agreementVersion=所同意的协议版本。 */
    @PostMapping("/user/register")
    public Result<Map<String, Object>> userRegister(@RequestBody Map<String, Object> body, HttpServletRequest req) {
        // Open endpoint with no token check. The caller's IP from clientIp is passed to register
        // with the body fields, and agreed is false when absent.
        return Result.ok(authPort.register(Params.required(body, "username"), Params.str(body, "phone"),
                Params.required(body, "password"), Params.str(body, "inviteCode"), Params.str(body, "agreementVersion"),
                Params.boolOr(body, "agreed", false), clientIp(req)));
    }

    /** 终端用户登录：account+password。 */
    @PostMapping("/user/login")
    public Result<Map<String, Object>> userLogin(@RequestBody Map<String, Object> body, HttpServletRequest req) {
        // Open endpoint; the account is passed as given, together with the caller's IP from
        // clientIp.
        return Result.ok(authPort.userLogin(Params.required(body, "account"), Params.required(body, "password"),
                clientIp(req)));
    }

    /** 登录态下自助修改密码（需提供旧密码）。 */
    @PostMapping("/user/password")
    public Result<Map<String, Object>> userPassword(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        // Needs a valid token first. Both old and new passwords must be in the body, and
        // changed=true is returned only once changePassword returns without throwing.
        auth(authorization);
        authPort.changePassword(Params.required(body, "oldPassword"), Params.required(body, "newPassword"));
        return Result.ok(Map.of("changed", true));
    }

    /** 当前登录人资料：账号名 + 角色 + userId + 租户。 */
    @GetMapping("/user/profile")
    public Result<Map<String, Object>> userProfile(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        auth(authorization);
        // LinkedHashMap keeps the keys in insertion order (name, role, userId, tenantId) in the
        // JSON, unlike the Map.of results built elsewhere.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", authPort.currentName());
        out.put("role", authPort.currentRole());
        out.put("userId", authPort.currentUserId());
        out.put("tenantId", authPort.currentTenantId());
        return Result.ok(out);
    }

    /**
     * Prefers the first entry of X-Forwarded-For, trimmed, so a header of "a, b" gives "a". A
     * missing or blank header falls back to the peer address from getRemoteAddr.
     */
    private static String clientIp(HttpServletRequest req) {
        String xf = req.getHeader("X-Forwarded-For");
        return xf != null && !xf.isBlank() ? xf.split(",")[0].trim() : req.getRemoteAddr();
    }

    // ---------- 鉴权/特性 ----------

    /** 手机号+密码登录（先校验模块可用）。 */
    @PostMapping("/auth/login")
    public Result<Map<String, Object>> login(@RequestBody Map<String, Object> body) {
        // Open endpoint. requireUsable runs before the credentials are looked at, so if it throws,
        // the login is refused without calling authPort.
        service.requireUsable();
        return Result.ok(authPort.login(Params.required(body, "phone"), Params.required(body, "password")));
    }

    @GetMapping("/features")
    public Result<Map<String, Object>> features(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        auth(authorization);
        // Returns the fixed industry code alongside whatever activeFeatures reports, kept in
        // insertion order.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("industryCode", AiContentModule.INDUSTRY_CODE);
        data.put("active", service.activeFeatures());
        return Result.ok(data);
    }

    // ---------- 工作流管理 ----------

    @GetMapping("/workflow/list")
    public Result<Map<String, Object>> workflowList(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(defaultValue = "1") int page, @RequestParam(defaultValue = "20") int pageSize) {
        // page and pageSize default to 1 and 20 and are passed to the service unchanged.
        auth(authorization);
        return Result.ok(service.listWorkflows(page, pageSize));
    }

    @PostMapping("/workflow/save")
    public Result<Map<String, Object>> workflowSave(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // code and dagJson are required and name is optional. dagJson is passed on as read from
        // the body.
        return Result.ok(service.saveWorkflow(Params.required(body, "code"), Params.str(body, "name"),
                Params.required(body, "dagJson")));
    }

    @PostMapping("/workflow/publish")
    public Result<Map<String, Object>> workflowPublish(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // version may be omitted, in which case publishWorkflow decides what is published.
        return Result.ok(service.publishWorkflow(Params.required(body, "code"), Params.intOrNull(body, "version")));
    }

    // ---------- 任务 ----------

    @PostMapping("/task/create")
    public Result<Map<String, Object>> taskCreate(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // Only workflowCode is required. workflowVersion, idemKey, inputKey, prompt, lane and
        // reference are optional and are passed to createTask in this order.
        return Result.ok(service.createTask(Params.required(body, "workflowCode"),
                Params.intOrNull(body, "workflowVersion"), Params.str(body, "idemKey"), Params.str(body, "inputKey"),
                Params.str(body, "prompt"), Params.str(body, "lane"), Params.str(body, "reference")));
    }

    /** 对标参考：分析参考文本。 */
    @PostMapping("/reference/analyze")
    public Result<Map<String, Object>> analyzeReference(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // text is required and goes to analyzeReference unchanged.
        return Result.ok(service.analyzeReference(Params.required(body, "text")));
    }

    /** 智能会话：按 messages 与 context 输出回复。 */
    @PostMapping("/chat")
    public Result<Map<String, Object>> chat(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // messages is forwarded as whatever object the JSON body holds, without conversion, so
        // only chat checks its shape. context is optional.
        return Result.ok(service.chat(body.get("messages"), Params.str(body, "context")));
    }

    @GetMapping("/task/detail")
    public Result<Map<String, Object>> taskDetail(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam String taskNo) {
        auth(authorization);
        // taskNo is a required query parameter; lookup and any not-found handling are left to
        // detailTask.
        return Result.ok(service.detailTask(taskNo));
    }

    @GetMapping("/task/list")
    public Result<Map<String, Object>> taskList(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(defaultValue = "1") int page, @RequestParam(defaultValue = "20") int pageSize,
            @RequestParam(required = false) String status) {
        auth(authorization);
        // status is optional, so null is passed when the parameter is absent.
        return Result.ok(service.listTasks(page, pageSize, status));
    }

    @PostMapping("/task/publish")
    public Result<Map<String, Object>> taskPublish(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // Acts on a single task by taskNo, unlike workflow/publish, which takes a workflow code
        // and version.
        return Result.ok(service.publishTask(Params.required(body, "taskNo")));
    }

    // ---------- 节点交互（流程图内单节点操作） ----------

    /** 按 prompt 调整本节点。 */
    @PostMapping("/task/node/adjust")
    public Result<Map<String, Object>> nodeAdjust(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // taskNo and nodeCode pick the node; prompt is optional.
        return Result.ok(service.adjustNode(Params.required(body, "taskNo"), Params.required(body, "nodeCode"),
                Params.str(body, "prompt")));
    }

    /** 驳回至本节点。 */
    @PostMapping("/task/node/reject")
    public Result<Map<String, Object>> nodeReject(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        return Result.ok(service.rejectToNode(Params.required(body, "taskNo"), Params.required(body, "nodeCode")));
    }

    /** 单节点人工决策（decision + comment）。 */
    @PostMapping("/task/node/decide")
    public Result<Map<String, Object>> nodeDecide(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // decision is required and passed through as read, so decide enforces its allowed values.
        // comment may be absent.
        return Result.ok(service.decide(Params.required(body, "taskNo"), Params.required(body, "nodeCode"),
                Params.required(body, "decision"), Params.str(body, "comment")));
    }

    /** 素材替换：为本节点指定替换素材 objectKey。 */
    @PostMapping("/task/node/replace")
    public Result<Map<String, Object>> nodeReplace(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // objectKey is required. Keys written by PUT /asset below are returned to the client under
        // the same name, objectKey.
        return Result.ok(service.replaceNode(Params.required(body, "taskNo"), Params.required(body, "nodeCode"),
                Params.required(body, "objectKey")));
    }

    // ---------- 配置 ----------

    /** 查看发布配置。 */
    @GetMapping("/setting/publish")
    public Result<Map<String, Object>> publishSettings(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        auth(authorization);
        return Result.ok(service.publishSettings());
    }

    /** 车道目录。 */
    @GetMapping("/provider/lanes")
    public Result<Map<String, Object>> providerLanes(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        auth(authorization);
        return Result.ok(service.laneCatalog());
    }

    /** 保存 provider 配置（apiKey/baseUrl/paramsJson）。 */
    @PostMapping("/provider/config")
    public Result<Map<String, Object>> providerConfig(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // providerCode and apiKey are required on every save; baseUrl and paramsJson are optional.
        return Result.ok(service.saveProvider(Params.required(body, "providerCode"), Params.required(body, "apiKey"),
                Params.str(body, "baseUrl"), Params.str(body, "paramsJson")));
    }

    /** 查看当前存储配置。 */
    @GetMapping("/storage/config")
    public Result<Map<String, Object>> storageView(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        auth(authorization);
        return Result.ok(service.storageView());
    }

    /** 配置终态存储（kind/endpoint/region/bucket/ak/sk/domain）。 */
    @PostMapping("/storage/config")
    public Result<Map<String, Object>> storageConfig(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // Only kind is required. The other storage fields are optional and passed by position, so
        // swapping ak and sk here would store them crosswise.
        return Result.ok(service.saveStorage(Params.required(body, "kind"), Params.str(body, "endpoint"),
                Params.str(body, "region"), Params.str(body, "bucket"), Params.str(body, "ak"), Params.str(body, "sk"),
                Params.str(body, "domain")));
    }

    /** 申请上传地址。 */
    @PostMapping("/task/upload-url")
    public Result<Map<String, Object>> uploadUrl(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // All three fields are optional; expireSeconds may be left out, leaving the expiry to
        // uploadUrl.
        return Result.ok(service.uploadUrl(Params.str(body, "fileName"), Params.str(body, "contentType"),
                Params.intOrNull(body, "expireSeconds")));
    }
    /** 素材预览：经 localStorage 解析 key，按扩展名定类型回传字节。 */
    @GetMapping("/asset")
    public ResponseEntity<byte[]> asset(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam String key) throws Exception {
        auth(authorization);
        // The key goes through resolveReadable, which maps it to a file path. Only the file that
        // method returns is served.
        Path file = localStorage.resolveReadable(key);
        // Lower-casing makes the extension test case-insensitive. "clip.MP4" is served as
        // video/mp4, "photo.JPEG" as image/jpeg, and anything else as application/octet-stream.
        String n = file.getFileName().toString().toLowerCase();
        MediaType mt = n.endsWith(".mp4") ? MediaType.parseMediaType("video/mp4")
                : n.endsWith(".png") ? MediaType.IMAGE_PNG
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? MediaType.IMAGE_JPEG
                : MediaType.APPLICATION_OCTET_STREAM;
        // Reads the whole file into memory before responding; I/O failures propagate through the
        // throws clause.
        return ResponseEntity.ok().contentType(mt).body(Files.readAllBytes(file));
    }

    /** 端侧直传：LOCAL 存储的上传地址（见 LocalStoragePort.presignPut），请求体按 key 落盘。 */
    @PutMapping("/asset")
    public Result<Map<String, Object>> assetUpload(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam String key, @RequestBody byte[] body) throws Exception {
        // Writes the raw request body under key through LocalStoragePort.save. An empty body still
        // succeeds and reports bytes 0.
        auth(authorization);
        localStorage.save(key, body);
        // The echoed objectKey is the key as the client sent it, not a value produced by save.
        return Result.ok(Map.of("objectKey", key, "bytes", body.length));
    }


    /** 保存配置KV（skey/svalue）。 */
    @PostMapping("/setting/save")
    public Result<Map<String, Object>> settingSave(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // skey is required; svalue may be absent.
        return Result.ok(service.saveSetting(Params.required(body, "skey"), Params.str(body, "svalue")));
    }

    // ==================== 合规台账（用户协议 / 敏感词 / 举报 / 下架） ====================

    /** 当前生效用户协议。 */
    @GetMapping("/compliance/agreement/current")
    public Result<Map<String, Object>> agreement(
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        auth(authorization);
        // Any logged-in role may read the agreement. The tenant comes from the verified session,
        // not from the request.
        AgreementRow a = compliance.currentAgreement(authPort.currentTenantId());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", a.getVersion());
        out.put("title", a.getTitle());
        out.put("body", a.getBody());
        return Result.ok(out);
    }

    /** 预检文本敏感词，返回处置动作与命中词。 */
    @PostMapping("/compliance/check")
    public Result<Map<String, Object>> complianceCheck(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // Map.of rejects null values, so this response needs check to return a non-null action and
        // a non-null hit list.
        ComplianceService.CheckResult r = compliance.check(authPort.currentTenantId(), Params.str(body, "text"));
        return Result.ok(Map.of("action", r.action(), "hits", r.hits()));
    }

    /** 提交举报工单（taskNo 可选）。 */
    @PostMapping("/compliance/report")
    public Result<Map<String, Object>> complianceReport(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        auth(authorization);
        // Reporter and tenant come from authPort. taskNo may be omitted for a report not tied to a
        // task, while reason is required.
        ComplianceReportRow r = compliance.report(authPort.currentTenantId(), authPort.currentUserId(),
                Params.str(body, "taskNo"), Params.required(body, "reason"));
        return Result.ok(Map.of("id", r.getId(), "status", r.getStatus()));
    }

    /** 下架任务（仅租户运营）。 */
    @PostMapping("/compliance/takedown")
    public Result<Map<String, Object>> complianceTakedown(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        // ADMIN only. The takedown goes through AiContentService rather than ComplianceService;
        // reason is optional.
        authTenant(authorization);
        return Result.ok(service.takedown(Params.required(body, "taskNo"), Params.str(body, "reason")));
    }

    /** 合规日志检索（仅租户运营）。 */
    @GetMapping("/compliance/logs")
    public Result<Map<String, Object>> complianceLogs(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(defaultValue = "50") int limit) {
        authTenant(authorization);
        // Each log row is copied field by field into an ordered map, so the JSON keys follow the
        // order listed here.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ComplianceLogRow l : compliance.recentLogs(authPort.currentTenantId(), limit)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", l.getId()); m.put("userId", l.getUserId());
            m.put("taskId", l.getTaskId()); m.put("kind", l.getKind());
            m.put("hitWords", l.getHitWords()); m.put("action", l.getAction());
            m.put("detail", l.getDetail()); m.put("operator", l.getOperator());
            m.put("createdAt", l.getCreatedAt());
            rows.add(m);
        }
        // total is rows.size(), the size of this batch, not a separate count of all the tenant's
        // logs.
        return Result.ok(Map.of("total", rows.size(), "records", rows));
    }

    /** 举报工单列表（可按状态筛选）。 */
    @GetMapping("/compliance/reports")
    public Result<Map<String, Object>> complianceReports(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(required = false) String status) {
        authTenant(authorization);
        // ADMIN only; status is optional and passed as null when absent.
        return Result.ok(Map.of("records", compliance.listReports(authPort.currentTenantId(), status)));
    }

    /** 敏感词列表（可按关键字筛选）。 */
    @GetMapping("/admin/sensitive-word")
    public Result<Map<String, Object>> wordList(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(required = false) String keyword) {
        authTenant(authorization);
        // ADMIN only; keyword is optional and passed as null when absent.
        return Result.ok(Map.of("records", compliance.listWords(authPort.currentTenantId(), keyword)));
    }

    /** 新增敏感词。 */
    @PostMapping("/admin/sensitive-word")
    public Result<Map<String, Object>> wordAdd(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        authTenant(authorization);
        // The word is scoped to the caller's tenant, and the operator's account name from
        // currentName is passed to addWord with it. category and level are optional.
        SensitiveWordRow w = compliance.addWord(authPort.currentTenantId(), Params.required(body, "word"),
                Params.str(body, "category"), Params.str(body, "level"), authPort.currentName());
        return Result.ok(Map.of("id", w.getId(), "word", w.getWord(), "level", w.getLevel()));
    }

    /** 敏感词删。 */
    @DeleteMapping("/admin/sensitive-word")
    public Result<Map<String, Object>> wordRemove(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam long id) {
        authTenant(authorization);
        // Deletion passes both tenant and id. The response reports deleted=true once removeWord
        // returns without throwing.
        compliance.removeWord(authPort.currentTenantId(), id);
        return Result.ok(Map.of("deleted", true));
    }

    /** 发布用户协议。 */
    @PostMapping("/admin/agreement/publish")
    public Result<Map<String, Object>> agreementPublish(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        authTenant(authorization);
        // version is required and echoed back; title and body are optional.
        AgreementRow a = compliance.publishAgreement(authPort.currentTenantId(), Params.required(body, "version"),
                Params.str(body, "title"), Params.str(body, "body"));
        return Result.ok(Map.of("version", a.getVersion()));
    }

}

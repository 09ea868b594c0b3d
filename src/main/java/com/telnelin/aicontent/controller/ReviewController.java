/*
 * Serves the review center: a paged queue of pending work, detail for one task node, submitting a
 * decision, and paged review history. Every handler runs auth before anything else, then hands its
 * arguments to AiContentService and wraps the returned map in Result.ok.
 */
package com.telnelin.aicontent.controller;

import com.telnelin.aicontent.port.AuthPort;
import com.telnelin.aicontent.service.AiContentService;
import com.telnelin.aicontent.support.AiErrorCodes;
import com.telnelin.aicontent.support.AuthHeaders;
import com.telnelin.aicontent.support.Params;
import com.telnelin.common.dto.Result;
import com.telnelin.common.support.BizException;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** 审核中心（待审核队列、节点详情、审核决策、历史），需要 task.review 权限。 */
@RestController
@RequestMapping("/api/v1/review/aicontent")
public class ReviewController {

    private final AiContentService service;
    private final AuthPort authPort;

    public ReviewController(AiContentService service, AuthPort authPort) {
        this.service = service; this.authPort = authPort;
    }

    /**
     * Authentication and the permission check are one step here, so unlike RbacController no
     * handler can be reached with a valid token alone; has is consulted only after verify has run.
     */
    private void auth(String authorization) {
        authPort.verify(AuthHeaders.bearer(authorization));
        if (!authPort.has("task.review")) throw new BizException(AiErrorCodes.NO_PERMISSION, "无审核权限（需要 task.review）");
    }

    /** 待审核队列。 */
    @GetMapping("/todo")
    public Result<Map<String, Object>> todo(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        // page and pageSize default to 1 and 20 and are passed unchecked, so zero or negative
        // values reach reviewTodo as given; a non-numeric value fails at Spring binding, before
        // auth runs.
        auth(authorization);
        return Result.ok(service.reviewTodo(page, pageSize));
    }

    /** 节点审核详情。 */
    @GetMapping("/detail")
    public Result<Map<String, Object>> detail(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam String taskNo,
            @RequestParam(required = false) String nodeCode) {
        // taskNo is mandatory at binding, so its absence is rejected before auth; nodeCode may be
        // null, leaving the choice of node to reviewDetail.
        auth(authorization);
        return Result.ok(service.reviewDetail(taskNo, nodeCode));
    }

    /** 审核决策。 */
    @PostMapping("/decide")
    public Result<Map<String, Object>> decide(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestBody Map<String, Object> body) {
        // Arguments evaluate left to right, so a missing taskNo is reported before nodeCode or
        // decision; comment is optional. The decision string is passed as is, so its allowed
        // values are set by AiContentService.decide.
        auth(authorization);
        return Result.ok(service.decide(
                Params.required(body, "taskNo"),
                Params.required(body, "nodeCode"),
                Params.required(body, "decision"),
                Params.str(body, "comment")));
    }

    /** 审核历史。 */
    @GetMapping("/list")
    public Result<Map<String, Object>> list(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "20") int pageSize) {
        auth(authorization);
        return Result.ok(service.listReviews(page, pageSize));
    }
}

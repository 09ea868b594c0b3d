package com.telnelin.aicontent.port;

import java.util.Map;

/**
 * 供应商对接端口。
 *
 *   - 异步厂商（创建任务 → 轮询）：submit() 返回 providerTaskId，poll() 主动拉进度
 *   - 同步厂商（直接返回 URL）：submit() 直接返回 outputUrl
 */
public interface ProviderPort {

    /** 供应商标识 */
    String code();

    /**
     * 提交生成任务。
     * @param ctx 节点运行上下文
     * @param req 已组装好的 prompt + 镜像素材 + 时长 + 分辨率
     * @return providerTaskId（异步厂商）或 outputUrl（同步厂商）
     */
    SubmitResult submit(ProviderContext ctx, GenerateRequest req);

    /**
     * 轮询任务状态（异步厂商用）。
     * @param externalTaskId 上次 submit 返回的 providerTaskId
     * @return 当前进度/状态
     */
    PollResult poll(ProviderContext ctx, String externalTaskId);

    /* ===== record 定义 ===== */

    /** 运行时上下文。{@link #pollCount}：第几次轮询。 */
    record ProviderContext(
        long tenantId,
        long nodeRunId,
        String providerCode,
        String apiKey,
        String baseUrl,
        Map<String, Object> params,
        int pollCount
    ) {}

    /** 标准化的生成请求（不同供应商下沉到自己的 mapping）。 */
    record GenerateRequest(
        String prompt,
        String imageUrl,
        Integer durationSec,
        String resolution,
        String ratio
    ) {}

    /** 提交结果 */
    record SubmitResult(
        String providerTaskId,
        boolean done,
        String outputUrl,
        long tokens,
        String raw
    ) {}

    /** 轮询结果 */
    record PollResult(
        State state,
        String outputUrl,
        long tokens,
        String errorMsg,
        String raw
    ) {
        /**
         * A result is always in exactly one of these three states.
         */
        public enum State { RUNNING, SUCCEEDED, FAILED }
        /**
         * Use these factories so the fields stay consistent. Only succeeded carries an output URL
         * and a token count. Only failed carries an error message. Running and failed report 0
         * tokens.
         */
        public static PollResult running(String raw) { return new PollResult(State.RUNNING, null, 0, null, raw); }
        public static PollResult succeeded(String url, long tokens, String raw) { return new PollResult(State.SUCCEEDED, url, tokens, null, raw); }
        public static PollResult failed(String msg, String raw) { return new PollResult(State.FAILED, null, 0, msg, raw); }
    }
}

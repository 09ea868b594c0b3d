package com.telnelin.aicontent.port.impl;

import com.telnelin.aicontent.port.ProviderPort;

import org.springframework.stereotype.Component;

/**
 * 测试用空 Provider（演示/自测用）。
 * <p>submit 直接当场产出一个可引用的 stub 产物地址，poll 返回稳定的成功结果。</p>
 */
@Component
public class StubProvider implements ProviderPort {

    public static final String CODE = "STUB";

    @Override
    public String code() {
        return CODE;
    }

    @Override
    public SubmitResult submit(ProviderContext ctx, GenerateRequest req) {
        // 同步出产物（done=true）
        String taskId = "stub-" + ctx.nodeRunId();
        String url = "stub://output/node-" + ctx.nodeRunId() + ".mp4";
        // Done flag true with the URL attached, so no poll is needed.
        return new SubmitResult(taskId, true, url, 12L, "{\"stub\":true}");
    }

    @Override
    public PollResult poll(ProviderContext ctx, String providerTaskId) {
        // 兜底：给个稳定成功结果
        return PollResult.succeeded("stub://output/" + providerTaskId + ".mp4", 12L, "{\"stub\":true}");
    }
}

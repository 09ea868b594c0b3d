/*
 * Simulated provider for the submit-then-poll path. `submit` never produces output and only
 * returns a random task id. Each `poll` decides the state in order: the process-wide `failMode`
 * switch first, then the `pollAfter` wait read against the context's `pollCount`, then the
 * `alwaysFail` parameter, and otherwise success. Because `failMode` is static and volatile,
 * flipping it affects every instance and every request in the process.
 */
package com.telnelin.aicontent.port.impl;

import com.telnelin.aicontent.port.ProviderPort;
import com.telnelin.aicontent.support.Ids;

import org.springframework.stereotype.Component;

/**
 * 异步空 Provider（演示/自测用）。
 * <p>{@link #submit} 立刻返回模拟任务号（非同步），{@link #poll} 走「提交→轮询」路径：
 * 前 {@code pollAfter} 次轮询返回 RUNNING，之后返回伪产物 URL。</p>
 *
 * <p><b>{@link #failMode}</b>：静态失败开关——开启后所有异步 stub 节点轮询直接返回 FAILED，
 * 用于失败路径测试。</p>
 */
@Component
public class StubAsyncProvider implements ProviderPort {

    public static final String CODE = "STUB_ASYNC";

    /** 失败注入开关（false=正常；true=所有 stub 异步节点必失败）。volatile 跨请求可见。 */
    private static volatile boolean failMode = false;

    /** 开/关失败注入 */
    public static void setFailMode(boolean fail) {
        // Stays in effect for all later polls in the process until set back.
        failMode = fail;
    }

    /** 当前是否处于失败注入态 */
    public static boolean failMode() {
        return failMode;
    }

    @Override
    public String code() {
        return CODE;
    }

    @Override
    public SubmitResult submit(ProviderContext ctx, GenerateRequest req) {
        // 异步：不当场出产物，给一个模拟任务号，由 poll 逐轮推进
        String taskId = "stubasync-" + Ids.uuid().substring(0, 12);
        // Done flag false and no output URL, so the result can only come from later poll calls;
        // the id is "stubasync-" plus the first 12 characters of Ids.uuid().
        return new SubmitResult(taskId, false, null, 0L, "{\"stubAsync\":true}");
    }

    @Override
    public PollResult poll(ProviderContext ctx, String providerTaskId) {
        // Checked before the wait, so even the first poll fails while the switch is on.
        if (failMode) {
            // 注入失败：任意轮询直接判 FAILED（覆盖正常产出）
            return PollResult.failed("STUB_ASYNC 模拟生成失败（测试开关）", "{\"status\":\"failed\"}");
        }
        // With pollAfter=3, pollCount 0, 1 and 2 return RUNNING and 3 onward finishes; the default
        // of 1 gives one RUNNING poll at count 0.
        int after = intParam(ctx, "pollAfter", 1);
        if (ctx.pollCount() < after) {
            return PollResult.running("{\"status\":\"running\"}");
        }
        // alwaysFail takes effect only after the wait, at the poll where success would otherwise
        // come.
        if (boolParam(ctx, "alwaysFail", false)) {
            return PollResult.failed("STUB_ASYNC 模拟生成失败", "{\"status\":\"failed\"}");
        }
        return PollResult.succeeded("stub-async://output/" + providerTaskId + ".mp4", 24L,
                "{\"status\":\"succeeded\"}");
    }

    private static int intParam(ProviderContext ctx, String key, int dft) {
        Object v = ctx.params() == null ? null : ctx.params().get(key);
        // Numbers are truncated (2.7 becomes 2); strings are parsed, and unparseable text such as
        // "abc" falls back to the default.
        if (v instanceof Number n) return n.intValue();
        try {
            return v == null ? dft : Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return dft;
        }
    }

    private static boolean boolParam(ProviderContext ctx, String key, boolean dft) {
        Object v = ctx.params() == null ? null : ctx.params().get(key);
        if (v instanceof Boolean b) return b;
        // Non-Boolean values go through parseBoolean, so "TRUE" is true but "yes" or 1 is false.
        return v == null ? dft : Boolean.parseBoolean(String.valueOf(v));
    }
}

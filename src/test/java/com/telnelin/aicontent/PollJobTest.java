/*
 * Drives AiPollJob.tick by hand over rows inserted straight through the mappers, since the base
 * configuration delays the scheduled poll by an hour. The rows are a published one-node workflow,
 * a RUNNING task and a RUNNING generate node that already holds a provider task id. Each tick
 * moves the node on, so the tests count ticks: with STUB_ASYNC, a node at pollCount 0 only has its
 * count raised on the first tick and finishes on the next. Failures add a new node row with the
 * next attempt number. Storage, usage and workflow rows are written or read to check output
 * storage, metering and watch holds.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.aicontent.entity.NodeRunRow;
import com.telnelin.aicontent.entity.StorageConfRow;
import com.telnelin.aicontent.entity.TaskRow;
import com.telnelin.aicontent.entity.UsageRow;
import com.telnelin.aicontent.entity.WorkflowDef;
import com.telnelin.aicontent.job.AiPollJob;
import com.telnelin.aicontent.mapper.NodeRunMapper;
import com.telnelin.aicontent.mapper.StorageConfMapper;
import com.telnelin.aicontent.mapper.TaskMapper;
import com.telnelin.aicontent.mapper.UsageMapper;
import com.telnelin.aicontent.mapper.WorkflowDefMapper;
import com.telnelin.aicontent.support.CryptoUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Job 27: AiPollJob.tick advances RUNNING generate nodes; success, watch hold, retry, final failure, timeout. */
class PollJobTest extends ApiTestBase {

    /**
     * User id written on the task and node rows. Retries and usage are checked against it to show
     * that ownership carries over.
     */
    private static final long OWNER = 7L;

    @Autowired AiPollJob job;
    @Autowired WorkflowDefMapper workflows;
    @Autowired TaskMapper tasks;
    @Autowired NodeRunMapper nodeRuns;
    @Autowired UsageMapper usages;
    @Autowired StorageConfMapper storages;

    /** A task whose one generate node the provider has accepted and the poll job now owns. */
    private TaskRow running(String provider, int attempt, int pollCount, LocalDateTime deadline) {
        WorkflowDef def = new WorkflowDef();
        def.setTenantId(1L);
        def.setUserId(0L);
        def.setCode("wf");
        def.setVersion(1);
        def.setStatus("PUBLISHED");
        // A single AI_GENERATE node with code generate, matching the node row inserted below.
        def.setDagJson("{\"nodes\":[{\"code\":\"generate\",\"type\":\"AI_GENERATE\"}]}");
        workflows.insert(def);
        TaskRow task = new TaskRow();
        task.setTenantId(1L);
        task.setUserId(OWNER);
        task.setTaskNo("T" + System.nanoTime());
        task.setWorkflowDefId(def.getId());
        task.setStatus("RUNNING");
        tasks.insert(task);
        NodeRunRow node = new NodeRunRow();
        node.setTenantId(1L);
        node.setLocationCode("");
        node.setUserId(OWNER);
        node.setTaskId(task.getId());
        node.setNodeCode("generate");
        node.setNodeType("AI_GENERATE");
        node.setStatus("RUNNING");
        node.setAttempt(attempt);
        node.setProviderCode(provider);
        // The stub writes this id into its output, and the success test finds it in the stored
        // file.
        node.setProviderTaskId("stubasync-first");
        node.setPollCount(pollCount);
        node.setPollDeadline(deadline);
        nodeRuns.insert(node);
        return task;
    }

    private List<NodeRunRow> nodesOf(TaskRow task) {
        // Ordered by attempt, so index 0 is the first try and later indexes are retries.
        return nodeRuns.selectList(new LambdaQueryWrapper<NodeRunRow>()
                .eq(NodeRunRow::getTaskId, task.getId()).orderByAsc(NodeRunRow::getAttempt));
    }

    private String statusOf(TaskRow task) { return tasks.selectById(task.getId()).getStatus(); }

    @Test
    void successStoresTheOutputAndMetersUsage() throws Exception {
        // A tenant-level LOCAL storage config whose ak is encrypted with the default cred key.
        // With it, the output is stored under target/test-assets, the local-dir set in the base
        // configuration.
        StorageConfRow local = new StorageConfRow();
        local.setTenantId(1L);
        local.setOwnerType("TENANT");
        local.setOwnerId(0L);
        local.setKind("LOCAL");
        local.setAkEnc(CryptoUtil.encrypt(DEFAULT_CRED_KEY, "local"));
        storages.insert(local);
        TaskRow task = running("STUB_ASYNC", 1, 0, LocalDateTime.now().plusMinutes(30));

        // The first tick from pollCount 0 only counts the poll: the node is still RUNNING with
        // pollCount 1.
        job.tick();
        assertEquals("RUNNING", nodesOf(task).get(0).getStatus());
        assertEquals(1, nodesOf(task).get(0).getPollCount());
        job.tick();
        NodeRunRow node = nodesOf(task).get(0);
        assertEquals("SUCCEEDED", node.getStatus());
        // For attempt 1 the key is aicontent/1/<taskNo>/generate-a1.mp4. outputKey holds a URL to
        // the asset endpoint with the key's slashes encoded as %2F.
        String key = "aicontent/1/" + task.getTaskNo() + "/generate-a1.mp4";
        assertTrue(node.getOutputKey().endsWith("/api/v1/client/aicontent/asset?key=" + key.replace("/", "%2F")),
                node.getOutputKey());
        assertTrue(Files.readString(Path.of("target/test-assets", key)).contains("stubasync-first"));
        // selectOne with no filter expects exactly one usage row, the one this success wrote: 1
        // cent, charged to OWNER.
        UsageRow usage = usages.selectOne(null);
        assertEquals(OWNER, usage.getUserId());
        assertEquals("STUB_ASYNC", usage.getProviderCode());
        assertEquals(1, usage.getCostCent());
        assertEquals("SUCCEEDED", statusOf(task));

        // Starting at pollCount 1 makes the next tick the finishing one.
        TaskRow held = running("STUB_ASYNC", 1, 1, LocalDateTime.now().plusMinutes(30));
        WorkflowDef def = workflows.selectById(held.getWorkflowDefId());
        // With watch set on the node, success holds the task at WAITING_REVIEW and leaves
        // finishedAt null.
        def.setDagJson("{\"nodes\":[{\"code\":\"generate\",\"type\":\"AI_GENERATE\",\"watch\":true}]}");
        workflows.updateById(def);
        job.tick();
        assertEquals("WAITING_REVIEW", statusOf(held));
        assertNull(nodesOf(held).get(0).getFinishedAt());
    }

    @Test
    void failModeRetriesForTheSameUserThenFailsTheTask() {
        ok(hook("/provider", Map.of("fail", true)));
        // One tick fails attempt 1 with the fail-mode message and opens attempt 2 for the same
        // user, while the task stays RUNNING.
        TaskRow task = running("STUB_ASYNC", 1, 1, LocalDateTime.now().plusMinutes(30));
        job.tick();
        List<NodeRunRow> nodes = nodesOf(task);
        assertEquals("FAILED", nodes.get(0).getStatus());
        assertEquals("STUB_ASYNC 模拟生成失败（测试开关）", nodes.get(0).getErrorMsg());
        assertEquals("RUNNING", nodes.get(1).getStatus());
        assertEquals(2, nodes.get(1).getAttempt());
        assertEquals(OWNER, nodes.get(1).getUserId());
        assertEquals("RUNNING", statusOf(task));
        // Two more ticks fail attempts 2 and 3. The test ends with three node rows and a FAILED
        // task, so no fourth attempt is made.
        job.tick();
        job.tick();
        nodes = nodesOf(task);
        assertEquals(3, nodes.size());
        assertEquals(OWNER, nodes.get(2).getUserId());
        assertEquals("FAILED", nodes.get(2).getStatus());
        assertEquals("FAILED", statusOf(task));
    }

    @Test
    void timeoutAndRepeatedPollErrorsFailTheLastAttempt() {
        // Both nodes start at attempt 3 with a deadline one minute in the past.
        TaskRow late = running("STUB_ASYNC", 3, 0, LocalDateTime.now().minusMinutes(1));
        TaskRow unconfigured = running("DOUBAO_SEEDANCE", 3, 0, LocalDateTime.now().minusMinutes(1));
        job.tick();
        // The stub node fails on timeout in the first tick; the message counts one poll, and at
        // attempt 3 there is no retry.
        assertEquals("生成超时（已轮询 1 次）", nodesOf(late).get(0).getErrorMsg());
        assertEquals("FAILED", statusOf(late));
        // The node of the provider that has no config row survives its first poll error despite
        // the passed deadline and stays RUNNING.
        assertEquals("RUNNING", nodesOf(unconfigured).get(0).getStatus());
        // After the third tick, the poll errors fail the node with a provider-query message, and
        // the task fails with it.
        job.tick();
        job.tick();
        NodeRunRow node = nodesOf(unconfigured).get(0);
        assertEquals("FAILED", node.getStatus());
        assertTrue(node.getErrorMsg().startsWith("供应商查询失败："), node.getErrorMsg());
        assertEquals("FAILED", statusOf(unconfigured));
    }
}

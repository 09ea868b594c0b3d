/*
 * Calls AiContentService.pollRunningNodes on a fixed-delay schedule and logs the count it returns,
 * staying silent when that count is zero.
 */
package com.telnelin.aicontent.job;

import com.telnelin.aicontent.service.AiContentService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Task Center 后台轮询：定时推进所有处于 RUNNING 的节点运行。
 *
 * 间隔与首次延迟可通过配置调整，异常只记日志，不中断调度。
 */
@Component
@RequiredArgsConstructor
public class AiPollJob {

    private static final Logger log = LoggerFactory.getLogger(AiPollJob.class);

    private final AiContentService service;

    /**
     * The delay counts from the end of the previous run, so runs do not overlap: by default the
     * first starts 8 s after startup, and each later one 15 s after the last finished.
     */
    @Scheduled(fixedDelayString = "${telnelin.aicontent.poll-interval-ms:15000}",
               initialDelayString = "${telnelin.aicontent.poll-initial-delay-ms:8000}")
    public void tick() {
        try {
            int n = service.pollRunningNodes();
            if (n > 0) {
                log.info("[aicontent] 本轮轮询推进节点数：{}", n);
            }
        } catch (Exception e) {
            log.warn("[aicontent] 轮询任务异常：{}", e.toString());
        }
    }
}

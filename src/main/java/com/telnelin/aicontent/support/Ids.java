/*
 * Builds identifiers: a 19-character task number made of "T", a second-resolution timestamp and
 * four random digits, and a 32-character hex UUID without hyphens.
 */
package com.telnelin.aicontent.support;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/** 编号生成：任务号 T + yyyyMMddHHmmss + 4 位随机数；uuid 为去掉连字符的 UUID。 */
public final class Ids {
    private Ids() {}
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public static String taskNo() {
        return "T" + LocalDateTime.now().format(STAMP)
            + String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
    }

    public static String uuid() { return UUID.randomUUID().toString().replace("-", ""); }
}

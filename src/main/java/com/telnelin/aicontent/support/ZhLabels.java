/*
 * Maps internal codes for features, workflow nodes, providers and storage kinds to Chinese display
 * labels, returning an empty string for null.
 */
package com.telnelin.aicontent.support;

/**
 * 中文标签映射：能力项编码/节点类型/供应商/存储类型。
 * 未在此登记的返回原值。
 */
public final class ZhLabels {
    private ZhLabels() {}

    public static String feature(String code) {
        if (code == null) return "";
        return switch (code) {
            case "AI_WORKFLOW" -> "工作流";
            case "AI_VIDEO_GEN" -> "视频生成";
            case "AI_APPROVAL" -> "审核";
            default -> code;
        };
    }

    /** 工作流节点（code/type）→ 中文。 */
    public static String node(String codeOrType) {
        if (codeOrType == null) return "";
        return switch (codeOrType) {
            // Both the uppercase node type and the lowercase node code used in the presets' dag
            // JSON match here, so either form yields the same label.
            case "UPLOAD", "upload" -> "上传素材";
            case "AI_GENERATE", "generate" -> "生成";
            case "REVIEW", "review" -> "审核";
            default -> codeOrType;
        };
    }

    public static String provider(String code) {
        if (code == null) return "";
        // Matching is case-sensitive, so a lowercase provider code such as "stub" is returned as
        // it is.
        return switch (code) {
            case "DOUBAO_SEEDANCE" -> "豆包即梦";
            case "STUB" -> "本机演示";
            case "STUB_ASYNC" -> "本机异步演示";
            default -> code;
        };
    }

    public static String storage(String kind) {
        if (kind == null) return "";
        return switch (kind) {
            case "QINIU" -> "七牛云";
            case "OSS" -> "阿里云存储";
            case "S3" -> "兼容存储";
            case "LOCAL" -> "本机存储";
            default -> kind;
        };
    }
}

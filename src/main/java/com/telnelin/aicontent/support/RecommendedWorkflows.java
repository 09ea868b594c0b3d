/*
 * Defines four fixed workflow presets and reads their metadata back from stored JSON. nodes()
 * builds each node list, preset() wraps it with scene, hint and needUpload into dagJson, and
 * sceneOf, hintOf and needUploadOf later parse that string with one shared ObjectMapper. Those
 * readers return an empty string or false when the input is blank or unparsable.
 */
package com.telnelin.aicontent.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * 固定推荐工作流预设。
 * scene、hint、needUpload 与节点定义一并写入 dagJson。
 */
public final class RecommendedWorkflows {

    /**
     * A configured ObjectMapper can be shared across threads for reading, so one static instance
     * serves every call.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private RecommendedWorkflows() {}

    public record Preset(String code, String name, String scene, String hint,
                         boolean needUpload, String dagJson) {}

    public static List<Preset> all() {
        // Every preset passes review=false, so each review node carries reviewRequired false; the
        // two presets that need upload also get an upload node first.
        return List.of(
            preset("soos_text_video", "文生视频", "TEXT_VIDEO",
                "写一段画面，直接出片", false, nodes(false, false)),
            preset("soos_image_video", "图生视频", "IMAGE_VIDEO",
                "上传一张图，让它动起来", true, nodes(true, false)),
            preset("soos_rewrite_voice", "改写配音", "REWRITE_VOICE",
                "把文案改顺，再配上口播", false, nodes(false, false)),
            preset("soos_one_click", "一键成片", "ONE_CLICK",
                "丢进素材，按成片流程走完", true, nodes(true, false))
        );
    }

    /** 从 dagJson 解出场景标签（无则空串）。 */
    public static String sceneOf(String dagJson) { return text(dagJson, "scene"); }

    public static String hintOf(String dagJson) { return text(dagJson, "hint"); }

    /** 是否需要先上传素材（优先读 needUpload 标记；缺省按 UPLOAD 节点推断）。 */
    public static boolean needUploadOf(String dagJson) {
        if (dagJson == null || dagJson.isBlank()) return false;
        try {
            JsonNode n = JSON.readTree(dagJson);
            // An explicit needUpload key wins even when it is false and an UPLOAD node exists;
            // only its absence falls through to scanning the node types.
            if (n.has("needUpload")) return n.path("needUpload").asBoolean(false);
            JsonNode nodes = n.path("nodes");
            if (nodes.isArray()) {
                for (JsonNode node : nodes) if ("UPLOAD".equals(node.path("type").asText())) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Preset preset(String code, String name, String scene, String hint,
                                 boolean needUpload, String nodesJson) {
        String dag = "{\"scene\":\"" + scene + "\",\"hint\":\"" + hint + "\","
            + "\"needUpload\":" + needUpload + ",\"nodes\":" + nodesJson + "}";
        return new Preset(code, name, scene, hint, needUpload, dag);
    }

    /** 节点定义：可选 upload → generate → review，横向依次排布。 */
    private static String nodes(boolean upload, boolean review) {
        StringBuilder b = new StringBuilder("[");
        // Nodes start at x=80 and step 200 to the right at y=140: with upload that gives upload
        // 80, generate 280, review 480; without it, generate 80 and review 280.
        int x = 80;
        if (upload) {
            b.append("{\"code\":\"upload\",\"type\":\"UPLOAD\",\"x\":").append(x).append(",\"y\":140}");
            x += 200;
            b.append(',');
        }
        b.append("{\"code\":\"generate\",\"type\":\"AI_GENERATE\",\"x\":").append(x).append(",\"y\":140}");
        x += 200;
        b.append(",{\"code\":\"review\",\"type\":\"REVIEW\",\"reviewRequired\":")
            .append(review).append(",\"x\":").append(x).append(",\"y\":140}]");
        return b.toString();
    }

    private static String text(String dagJson, String field) {
        if (dagJson == null || dagJson.isBlank()) return "";
        // path() yields a missing node rather than null for an absent field, and asText("") turns
        // that into an empty string.
        try { return JSON.readTree(dagJson).path(field).asText(""); }
        catch (Exception e) { return ""; }
    }
}

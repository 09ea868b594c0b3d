/*
 * Static helpers that read typed values out of a request-body map. Missing or malformed values
 * become a default, null, or a BizException with code 1001.
 */
package com.telnelin.aicontent.support;

import com.telnelin.common.support.BizException;

import java.util.Map;

/** 请求体取参：必填 / 可选字符串 / 布尔 / 整数。null 请求体按缺参处理。 */
public final class Params {
    private Params() {}

    /** 必填字符串：缺失或空白抛 1001「key 必填」；原值返回，不做 trim。 */
    public static String required(Map<String, Object> body, String key) {
        String s = str(body, key);
        if (s == null || s.isBlank()) throw new BizException(1001, key + " 必填");
        return s;
    }

    /** 可选字符串：缺失返回 null。 */
    public static String str(Map<String, Object> body, String key) {
        Object v = body == null ? null : body.get(key);
        // Any non-null value is turned into text with String.valueOf, so the number 12 comes back
        // as "12" and a boolean as "true".
        return v == null ? null : String.valueOf(v);
    }

    /** 布尔：JSON 布尔原样；字符串按 "true"（忽略大小写）判定；缺失或空白取默认。 */
    public static boolean boolOr(Map<String, Object> body, String key, boolean dft) {
        Object v = body == null ? null : body.get(key);
        if (v instanceof Boolean b) return b;
        String s = v == null ? "" : String.valueOf(v).trim();
        // Only the text true, in any case, gives true. "yes", "1" and the number 1 all give false.
        return s.isEmpty() ? dft : Boolean.parseBoolean(s);
    }

    /** 可选整数：缺失或空白返回 null；非数字抛 1001「key 类型错误」。 */
    public static Integer intOrNull(Map<String, Object> body, String key) {
        Object v = body == null ? null : body.get(key);
        // A JSON number is cut to an int by intValue, so 3.7 becomes 3. Text is parsed strictly,
        // so "3.7" throws 1001.
        if (v instanceof Number n) return n.intValue();
        String s = v == null ? "" : String.valueOf(v).trim();
        if (s.isEmpty()) return null;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new BizException(1001, key + " 类型错误"); }
    }
}

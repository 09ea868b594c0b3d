package com.telnelin.aicontent.support;

/** Authorization 头解析。 */
public final class AuthHeaders {
    private AuthHeaders() {}

    /** 取 "Bearer " 之后的 token（前缀不分大小写）；头缺失、为空或不是 Bearer 返回 null。 */
    public static String bearer(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = authorization.substring(7).trim();
        return token.isEmpty() ? null : token;
    }
}

package com.telnelin.common.support;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;

/**
 * Stand-in for the platform library's JWT check: verifies a token of any type against the
 * control platform's public key with jjwt and returns its claims.
 */
public final class JwtVerifier {

    private JwtVerifier() {}

    /**
     * @param allowExpired true returns the claims of an expired but correctly signed token; false
     *                     rejects it
     * @throws BizException 1401 when no key is configured or the token does not verify
     */
    public static Claims parseAny(String token, PublicKeyHolder keys, boolean allowExpired) {
        if (keys == null || keys.get() == null) throw new BizException(1401, "未配置控制平台公钥");
        try {
            return Jwts.parser().verifyWith(keys.get()).build().parseSignedClaims(token).getPayload();
        } catch (ExpiredJwtException e) {
            if (allowExpired) return e.getClaims();
            throw new BizException(1401, "控制平台令牌已过期");
        } catch (Exception e) {
            throw new BizException(1401, "控制平台令牌无效");
        }
    }
}

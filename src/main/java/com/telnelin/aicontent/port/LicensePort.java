package com.telnelin.aicontent.port;

/**
 * 授权校验端口。
 */
public interface LicensePort {

    /** 当前实例 license 是否可用。 */
    boolean instanceUsable();

    /** 当前 license 绑定的厂商租户 ID。 */
    long tenantId();

    /**
     * 被锁原因（用于前端展示）。默认返回 null，由实现类按需提供。
     */
    default String lockReason() {
        // Null means there is no reason to show. Implementations that report a lock override this.
        return null;
    }

    /** 某功能项（如 COMPLIANCE）的授权是否有效。 */
    boolean featureActive(String code);
}

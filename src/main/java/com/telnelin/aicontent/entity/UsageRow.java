/*
 * MyBatis-Plus row for ai_usage that meters one provider call: the provider code, the cost in
 * cents and the duration in milliseconds. It is linked to the user, task and node run it belongs
 * to.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 用量计量。 */
@Data
@TableName("ai_usage")
public class UsageRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private Long taskId;
    private Long nodeRunId;
    private String providerCode;
    private Integer costCent;
    private Integer durationMs;
    private LocalDateTime createdAt;
}

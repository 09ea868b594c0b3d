/*
 * MyBatis-Plus row for ai_compliance_log. Each record ties a kind, the hit words and the action
 * taken to a user, and optionally to a task and a node run. It also keeps the operator and the
 * time the record was written.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 合规留痕日志。 */
@Data
@TableName("ai_compliance_log")
public class ComplianceLogRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private Long taskId;
    private Long nodeRunId;
    private String kind;
    private String hitWords;
    private String action;
    private String detail;
    private String operator;
    private LocalDateTime createdAt;
}

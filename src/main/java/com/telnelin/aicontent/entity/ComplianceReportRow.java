/*
 * MyBatis-Plus row for ai_compliance_report. A report points at its task by taskNo, not by task
 * id, and carries the reporting user, the reason and a status string.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 内容举报工单。 */
@Data
@TableName("ai_compliance_report")
public class ComplianceReportRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private String taskNo;
    private String reason;
    private String status;
    private LocalDateTime createdAt;
}

/*
 * MyBatis-Plus row for ai_workflow_def. Each version of a workflow code is its own row, with the
 * graph kept as JSON text in dagJson alongside a status string.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 工作流定义（每个版本一行）。 */
@Data
@TableName("ai_workflow_def")
public class WorkflowDef {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private String code;
    private String name;
    private String dagJson;
    private Integer version;
    private String status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}

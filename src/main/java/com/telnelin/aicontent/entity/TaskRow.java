/*
 * MyBatis-Plus row for ai_task. A task is pinned to one workflow definition id and version, and
 * tracks its status, the current node and integer takedown and published flags.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 生成任务。 */
@Data
@TableName("ai_task")
public class TaskRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private String taskNo;
    private Long workflowDefId;
    private Integer workflowVersion;
    private String status;
    private String currentNode;
    private String idemKey;
    private Integer takedown;
    private Integer published;
    private String createdBy;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    /**
     * ALWAYS makes updateById write finishedAt even when it is null, so a task's finish time can
     * be cleared. Other null fields are skipped on update.
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime finishedAt;
}

/*
 * MyBatis-Plus row for ai_node_run, with one row per attempt of one node in a task; it carries the
 * provider's task id, the input and output keys and the polling counters. Fields marked
 * updateStrategy ALWAYS are written by updateById even when null, so setting one to null clears
 * the stored value. The other fields keep the default, which leaves the column untouched when the
 * field is null.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 节点运行记录（每次尝试一行）。 */
@Data
@TableName("ai_node_run")
public class NodeRunRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private Long taskId;
    private String nodeCode;
    private String nodeType;
    private String status;
    private Integer attempt;
    private String providerCode;
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String providerTaskId;
    private String inputKey;
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String outputKey;
    private Integer pollCount;
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime pollDeadline;
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String promptText;
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String errorMsg;
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime startedAt;
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime finishedAt;
}

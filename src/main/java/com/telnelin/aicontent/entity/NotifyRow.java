/*
 * MyBatis-Plus row for ai_notify: an in-site notice with a kind, title, body and status string. It
 * can be linked to a task and a node run, and is scoped by tenant and location.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 站内通知。 */
@Data
@TableName("ai_notify")
public class NotifyRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long taskId;
    private Long nodeRunId;
    private String kind;
    private String title;
    private String body;
    private String status;
    private LocalDateTime createdAt;
}

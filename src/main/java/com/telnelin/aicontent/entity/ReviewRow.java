/*
 * MyBatis-Plus row for ai_review that records one decision on a task's node run. The reviewer is
 * kept both as a name string and as reviewerUserId, next to the userId of the content's owner.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 内容审核记录。 */
@Data
@TableName("ai_review")
public class ReviewRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private Long taskId;
    private Long nodeRunId;
    private String reviewer;
    private Long reviewerUserId;
    private String decision;
    private String comment;
    private LocalDateTime decidedAt;
}

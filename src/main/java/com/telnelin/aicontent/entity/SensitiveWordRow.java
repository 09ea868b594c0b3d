/*
 * MyBatis-Plus row for ai_sensitive_word. Each word carries a category, a level string, an integer
 * enabled flag and who created it, scoped to one tenant and location.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 敏感词。 */
@Data
@TableName("ai_sensitive_word")
public class SensitiveWordRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private String word;
    private String category;
    private String level;
    private Integer enabled;
    private String createdBy;
    private LocalDateTime createdAt;
}

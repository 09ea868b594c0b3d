/*
 * MyBatis-Plus row for ai_role. code identifies the role within a tenant, permissions is stored as
 * a single string, and builtin is an integer flag.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 租户自定义角色。 */
@Data
@TableName("ai_role")
public class RoleRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private String code;
    private String name;
    private String permissions;
    private Integer builtin;
    private LocalDateTime createdAt;
}

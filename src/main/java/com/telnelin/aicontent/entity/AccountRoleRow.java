/*
 * MyBatis-Plus row for ai_account_role that pairs a user id with a role code inside one tenant and
 * location. Lombok generates the accessors, and the database assigns id on insert.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 账号与角色对应关系。 */
@Data
@TableName("ai_account_role")
public class AccountRoleRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private Long userId;
    private String roleCode;
    private String grantedBy;
    private LocalDateTime createdAt;
}

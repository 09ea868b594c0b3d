/*
 * MyBatis-Plus row for ai_user. Besides the login fields (username, phone, passwordHash, status),
 * it keeps the integer flags canReview, mustChangePassword and isSuper, and records which
 * agreement version was accepted, when and from which IP.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 用户账号。 */
@Data
@TableName("ai_user")
public class UserRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private String username;
    private String phone;
    private String passwordHash;
    private String status;
    private Integer canReview;
    private Integer mustChangePassword;
    private Integer isSuper;
    private String inviteCode;
    private String agreedVersion;
    private LocalDateTime agreedAt;
    private String agreedIp;
    private LocalDateTime lastLoginAt;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}

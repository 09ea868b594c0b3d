/*
 * MyBatis-Plus row for ai_agreement that holds one versioned agreement text per tenant and
 * location. enabled is an integer flag, and the database assigns id on insert.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 用户协议。 */
@Data
@TableName("ai_agreement")
public class AgreementRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private String version;
    private String title;
    private String body;
    private Integer enabled;
    private LocalDateTime publishedAt;
}

/*
 * MyBatis-Plus row for ai_setting: a key skey whose value is kept only in encrypted form in
 * svalueEnc, scoped by tenant and location.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 租户配置项（值加密存储）。 */
@Data
@TableName("ai_setting")
public class SettingRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private String skey;
    private String svalueEnc;
    private LocalDateTime updatedAt;
}

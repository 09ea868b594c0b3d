/*
 * MyBatis-Plus row for ai_provider_conf that holds one provider's settings per owner. ownerType
 * and ownerId together name the owner, apiKeyEnc holds the key only in encrypted form, and
 * paramsJson carries extra parameters as JSON text.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 供应商配置（密钥加密存储）。 */
@Data
@TableName("ai_provider_conf")
public class ProviderConfRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private String providerCode;
    private String ownerType;
    private Long ownerId;
    private String apiKeyEnc;
    private String baseUrl;
    private String paramsJson;
    private Integer enabled;
    private LocalDateTime updatedAt;
}

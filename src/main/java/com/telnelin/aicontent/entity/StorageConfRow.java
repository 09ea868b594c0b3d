/*
 * MyBatis-Plus row for ai_storage_conf that describes one object store per owner (ownerType plus
 * ownerId). The endpoint, region, bucket and domain are stored as plain text, while the access and
 * secret keys are stored encrypted in akEnc and skEnc.
 */
package com.telnelin.aicontent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 存储配置（密钥加密存储）。 */
@Data
@TableName("ai_storage_conf")
public class StorageConfRow {

    @TableId(type = IdType.AUTO)
    private Long id;
    private Long tenantId;
    private String locationCode;
    private String kind;
    private String ownerType;
    private Long ownerId;
    private String endpoint;
    private String region;
    private String bucket;
    private String akEnc;
    private String skEnc;
    private String domain;
    private LocalDateTime updatedAt;
}

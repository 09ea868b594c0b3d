package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.StorageConfRow;

/**
 * 存储配置 Mapper（基于 {@link BaseMapper}）。
 */
public interface StorageConfMapper extends BaseMapper<StorageConfRow> {
}

package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.SensitiveWordRow;

/**
 * 敏感词 Mapper（基于 {@link BaseMapper}）。
 */
public interface SensitiveWordMapper extends BaseMapper<SensitiveWordRow> {
}

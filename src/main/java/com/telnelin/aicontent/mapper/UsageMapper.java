package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.UsageRow;

/**
 * 用量记录 Mapper（基于 {@link BaseMapper}）。
 */
public interface UsageMapper extends BaseMapper<UsageRow> {
}

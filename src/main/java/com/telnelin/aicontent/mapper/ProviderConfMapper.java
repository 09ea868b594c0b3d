package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.ProviderConfRow;

/**
 * 供应商配置 Mapper（基于 {@link BaseMapper}）。
 */
public interface ProviderConfMapper extends BaseMapper<ProviderConfRow> {
}

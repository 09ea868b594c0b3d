package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.NotifyRow;

/**
 * 通知 Mapper（基于 {@link BaseMapper}）。
 */
public interface NotifyMapper extends BaseMapper<NotifyRow> {
}
